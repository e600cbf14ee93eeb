/*
 * Passes the last known location to the player as a ru.calteto.box.data.Location after a
 * permission grant; a null location is ignored.
 */
package ru.calteto.box.ui

import android.location.Location

import com.google.android.gms.tasks.OnSuccessListener

import ru.calteto.box.App

internal object RequestLocationListener : OnSuccessListener<Location> {
    override fun onSuccess(location: Location?) {
        when {
            location == null -> Unit
            else -> App.player.setCurrentLocation(ru.calteto.box.data.Location(location.latitude, location.longitude))
        }
    }

}
