/*
 * Stores a latitude/longitude pair that can travel through an Android Parcel.
 */
package ru.calteto.box.data

import android.os.Parcel
import android.os.Parcelable

data class Location(
        var lat : Double = 0.0,
        var lon : Double = 0.0
) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(lat)
        parcel.writeDouble(lon)
    }

    companion object CREATOR: Parcelable.Creator<Location> {
        /**
         * Reads lat, then lon, matching the order writeToParcel writes them; Kotlin evaluates
         * arguments left to right.
         */
        override fun createFromParcel(source: Parcel) = Location(source.readDouble(), source.readDouble())
        override fun newArray(size: Int) = Array<Location?>(size, {null})
    }

    /**
     * Adds the two coordinates, so lat 55.0 and lon 37.0 give 92.0.
     */
    fun getLocationSum(): Double {
        return lat + lon
    }
}
