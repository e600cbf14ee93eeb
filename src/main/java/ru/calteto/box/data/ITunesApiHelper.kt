/*
 * Builds iTunes search urls and keeps found covers in an in-memory map, keyed by artist and song,
 * for the life of the process.
 */
package ru.calteto.box.data

import java.net.URLEncoder

/**
 * Builds the cover search url for a track and remembers the covers found, by artist and song.
 */
object ITunesApiHelper {
    private val cache = HashMap<String, String>()

    /**
     * Artist and song are joined by a space and form-encoded, so "A B" and "C" give term=A+B+C.
     */
    fun searchUrl(item: PlaylistItem) =
        "http://itunes.apple.com/search?entity=song&limit=1&term=" + URLEncoder.encode("${item.artist} ${item.song}", "UTF-8")

    fun putToCache(artist: String, song: String, cover: String) {
        // The newline keeps ("a b", "c") and ("a", "b c") apart as keys.
        cache["$artist\n$song"] = cover
    }

    fun getFromCache(artist: String, song: String) = cache["$artist\n$song"]
}
