/*
 * Holds the top-level data read with Gson: a version, several URLs, podcasts, a location, and two
 * station lists.
 */
package ru.calteto.box.data

import com.google.gson.annotations.JsonAdapter
import ru.calteto.box.utils.StationsDeserializer

data class CoreData(
        var version: String = "",
        @JsonAdapter(StationsDeserializer::class)
        var stations: ArrayList<Station> = ArrayList(),
        var programsAirUrl: String = "",
        var chartsUrl: String = "",
        var videoUrl: String = "",
        var bannerUrl: String = "",
        var rssUrl: String = "",
        var podcasts: ArrayList<Podcast> = ArrayList(),
        @JsonAdapter(StationsDeserializer::class)
        var region_stations: ArrayList<Station> = ArrayList(),
        var location: Location
)
