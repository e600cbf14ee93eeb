package ru.calteto.box.data

/**
 * Keeps the start moment of one sync together with the server time it received.
 */
data class ServerTimeData (
        // Момент, когда была запущена синхронизация
        var request: Long,
        // Время сервера
        var server: Long)
