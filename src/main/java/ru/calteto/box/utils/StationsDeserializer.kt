/*
 * Gson adapter that deserializes each array element as a Station through the surrounding context
 * and returns them in ascending sort order.
 */
package ru.calteto.box.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import ru.calteto.box.data.Station
import java.lang.reflect.Type

/**
 * Reads a station list, ordered by sort.
 */
class StationsDeserializer : JsonDeserializer<ArrayList<Station>> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ArrayList<Station> =
        json.asJsonArray.map { context.deserialize<Station>(it, Station::class.java) }.sortedBy { it.sort }.toCollection(ArrayList())
}
