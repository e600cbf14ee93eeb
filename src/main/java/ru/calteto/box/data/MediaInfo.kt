/*
 * Groups a station title, a high-quality flag, and nullable artist and song text.
 */
package ru.calteto.box.data

data class MediaInfo(
        var stationTitle: String?,
        var hasHq: Boolean, var artist: String?,
        var song: String?
)
