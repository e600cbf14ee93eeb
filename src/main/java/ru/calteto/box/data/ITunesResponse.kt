/*
 * Carries a result count and a list of ITunesSongInfo entries, defaulting to zero and empty.
 */
package ru.calteto.box.data

data class ITunesResponse(
        var resultCount: Int = 0,
        var results: ArrayList<ITunesSongInfo> = ArrayList()
)
