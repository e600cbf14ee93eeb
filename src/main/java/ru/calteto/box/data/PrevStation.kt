/*
 * Moves the current station one step back in the core station list, wrapping around to the end.
 */
package ru.calteto.box.data

suspend fun Repository.PlayerModule.prevStation(forcePlay: Boolean) {
    paused = false
    repository.data.coreDataDeferred.await()?.let {
        repository.player.currentStation.value?.let { station ->
            var index = it.stations.indexOf(station) - 1
            if(index < 0) index = it.stations.size - 1
            it.stations[index].run {
                currentStation.postValue(this)
                if(forcePlay)
                    play(repository.data.getAudioUrl(this, hq))
                daastEndObserver.postValue(false)
            }
        }
    }
}
