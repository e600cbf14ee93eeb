/*
 * Posts the location; postValue updates the value later on the main thread.
 */
package ru.calteto.box.data

suspend fun Repository.PlayerModule.setCurrentLocation(location: Location) {
    currentLocation.postValue(location)
}
