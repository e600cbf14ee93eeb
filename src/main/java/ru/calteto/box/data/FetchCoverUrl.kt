/*
 * Finds cover art for a playlist item, caching hits, or else returns the station logo.
 */
package ru.calteto.box.data

import ru.calteto.box.App
import ru.calteto.box.utils.bodyOrNull

suspend fun Repository.DataModule.fetchCoverUrl(url: String, item: PlaylistItem): String? {
    // Rewrites the first result's 100x100 artwork URL so that it requests 600x600.
    val cover = repository.api.getITunesData(url).bodyOrNull()?.results?.firstOrNull()?.artworkUrl100?.replace("100x100", "600x600")
    if (cover != null) {
        ITunesApiHelper.putToCache(item.artist, item.song, cover)
    }
    return cover ?: repository.player.currentStation.value?.logos?.get(App.THREAD_LOGO_COVER_KEY)
}
