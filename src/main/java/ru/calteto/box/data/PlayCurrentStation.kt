/*
 * Picks and starts the station to play once the core config has loaded. A saved region title is
 * applied once. Otherwise, when no region station is set and a location is known, the nearest
 * region station within 50 km is chosen, and a farther one leaves slot 0 of the core list as the
 * region. Without any pick, the current station or the first default-flagged config station plays.
 */
package ru.calteto.box.data

import ru.calteto.box.App

suspend fun Repository.PlayerModule.playCurrentStation() {
    paused = false
    var selectedStation = repository.player.currentStation.value
    // Suspends until core data loads; with no config nothing plays, though paused has already been
    // cleared.
    val config = repository.data.coreDataDeferred.await() ?: return
    if(playRegionStationFromStorage) {
        if(App.preferences.regionStation.isNotEmpty()) {
            // Cleared first so that the saved title is applied only once, even when no station
            // matches it.
            playRegionStationFromStorage = false
            // A saved title that no region station has leaves the current or default station.
            config.region_stations.firstOrNull {
                it.title == App.preferences.regionStation
            }?.let { region ->
                selectedStation = region
                repository.player.setRegionStation(region)
                // Writes the region into slot 0 of the core station list, which the far-away case
                // below reuses.
                App.data.coreData.data!!.stations[0] = region
            }
        } else {
            if(repository.player.currentRegionStation.value == null) {
                if(currentLocation.value != null) {
                    // Straight-line distance in metres to each region station; every region
                    // station needs a location, or the !! throws.
                    val distances = config.region_stations.map {
                        FloatArray(1).let { result ->
                            android.location.Location.distanceBetween(currentLocation.value!!.lat, currentLocation.value!!.lon, it.location!!.lat, it.location!!.lon, result)
                            result[0].toDouble()
                        }
                    }
                    // indexOf returns the first nearest station when two distances tie.
                    val minIndex = distances.indexOf(distances.min())
                    // At 62000 m slot 0 of the core list stays the region station; at 12000 m the
                    // nearest station replaces slot 0.
                    if (distances[minIndex] > 50000) {
                        selectedStation = App.data.coreData.data!!.stations[0]
                        repository.player.setRegionStation(App.data.coreData.data!!.stations[0])

                    } else {
                        selectedStation = config.region_stations[minIndex]
                        repository.player.setRegionStation(selectedStation)
                        App.data.coreData.data!!.stations[0] = selectedStation

                    }
                }
            }
        }
    } else {
            // Same nearest-station selection as above, run when no saved title is pending.
            if (repository.player.currentRegionStation.value == null) {
                if (currentLocation.value != null) {
                    val distances = config.region_stations.map {
                        FloatArray(1).let { result ->
                            android.location.Location.distanceBetween(
                                currentLocation.value!!.lat,
                                currentLocation.value!!.lon,
                                it.location!!.lat,
                                it.location!!.lon,
                                result
                            )
                            result[0].toDouble()
                        }
                    }
                    val minIndex = distances.indexOf(distances.min())
                    if (distances[minIndex] > 50000) {
                        selectedStation = App.data.coreData.data!!.stations[0]
                        repository.player.setRegionStation(App.data.coreData.data!!.stations[0])

                    } else {
                        selectedStation = config.region_stations[minIndex]
                        repository.player.setRegionStation(selectedStation)
                        App.data.coreData.data!!.stations[0] = selectedStation

                    }
                }
            }
    }
    // Used only when neither the current station nor the steps above produced a station.
    selectedStation = selectedStation
        ?: config.stations.firstOrNull { it.default }
    selectedStation?.also { selected ->
        val url = repository.data.getAudioUrl(selected, hq)
        // Restarts only when the URL differs or playback has stopped; playerIsPlaying must hold a
        // value here, or the !! throws.
        if (playerUrl.value != url || !playerIsPlaying.value!!) {
            repository.player.setStation(selected)
            play(url)
        }
    }
}
