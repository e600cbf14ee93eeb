package ru.calteto.box.data

/**
 * Snapshot of what is playing now; updTime marks the last track information update.
 */
data class ThreadInfo (
		// Станция, которая воспроизводится
		var station: Station,
		// Трек, который играет
		var playlistItem: PlaylistItem?,
		// Время последнего обновления информации о треке
		var updTime: Long)
