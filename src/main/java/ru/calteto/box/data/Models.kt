/*
 * Plain holders for podcasts, playlist tracks, iTunes song results, news items and Daast and media
 * covers, plus the alarm day flags.
 */
package ru.calteto.box.data

import android.graphics.Bitmap

data class Podcast(var title: String = "", var url: String = "")

data class PlaylistItem(var artist: String = "", var song: String = "")

data class ITunesSongInfo(var artworkUrl100: String? = null)

data class NewsItem(var title: String, var content: String, var image: String)

/**
 * A null url hides the Daast image in ListenScreenContent.
 */
data class DaastCover(var url: String?, var bitmap: Bitmap?, var clickUrl: String?)

data class MediaCover(var bitmap: Bitmap?)

/**
 * Alarm day flags, Monday first: 31 is Monday to Friday, 96 Saturday and Sunday.
 */
val ALARM_DAY_KEYS = longArrayOf(1, 2, 4, 8, 16, 32, 64)
