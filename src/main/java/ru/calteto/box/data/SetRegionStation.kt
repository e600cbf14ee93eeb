/*
 * Posts the region station; readers of value may briefly still see the old one.
 */
package ru.calteto.box.data

suspend fun Repository.PlayerModule.setRegionStation(station: Station) {
    currentRegionStation.postValue(station)
}
