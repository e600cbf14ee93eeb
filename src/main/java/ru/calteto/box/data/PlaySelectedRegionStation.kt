/*
 * Sets a non-null station as both the region and current station, then plays its audio URL.
 */
package ru.calteto.box.data

suspend fun Repository.PlayerModule.playSelectedRegionStation(station: Station?) {
    if (station != null) {
        paused = false
        val url = repository.data.getAudioUrl(station, hq)
        currentRegionStation.postValue(station)
        currentStation.postValue(station)
        play(url)
    }
}
