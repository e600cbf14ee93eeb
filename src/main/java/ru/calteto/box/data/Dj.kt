/*
 * Pairs a numeric id with a name, defaulting to 0 and an empty string.
 */
package ru.calteto.box.data

data class Dj(
        var id: Long = 0,
        var name: String = ""
)
