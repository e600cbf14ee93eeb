/*
 * Waits for the config, then publishes its region stations, or null when it failed, through one
 * ObservableData that starts as loading.
 */
package ru.calteto.box.ui.screens.more

import by.vkatz.katzilla.FragmentScreen
import kotlinx.coroutines.launch
import ru.calteto.box.App
import ru.calteto.box.data.ObservableData
import ru.calteto.box.data.Station

/**
 * The config's region stations: loading, then the list, or null when the config did not load.
 */
class RegionsViewModel : FragmentScreen.SimpleModel() {
    val screenData = ObservableData<List<Station>?>(null, true)

    init {
        App.data.repository.scope.launch {
            val config = App.data.coreDataDeferred.await()
            // Cleared before data because only setting data notifies.
            screenData.isLoading = false
            screenData.data = config?.region_stations
        }
    }
}
