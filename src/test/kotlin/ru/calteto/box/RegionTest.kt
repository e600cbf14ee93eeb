/*
 * Robolectric tests of how the station to play is chosen from the user's location or a saved
 * region name, and of the Settings screens that set these. locatedAt() grants location permission,
 * launches the app and feeds it one fix. playCurrent() then asks App.player to play the current
 * station and returns the first url it reports. A chosen regional station takes slot 0 of the
 * loaded config; otherwise slot 0 keeps the station named "two". That is why the tests check both
 * the url played and stations[0].name.
 */
package ru.calteto.box

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.calteto.box.ui.MainUI
import ru.calteto.box.ui.RequestLocationListener
import ru.calteto.box.ui.StartLocationListener
import ru.calteto.box.ui.screens.more.SettingsScreen

class RegionTest : AppTest() {
    private val moscow = "http://stream.radio.example/moscow/128.m3u8"

    /**
     * The provider name is only a label; the tests never read it.
     */
    private fun location(lat: Double, lon: Double) = Location("test").apply {
        latitude = lat
        longitude = lon
    }

    /**
     * The helper returns as soon as any url is set. Callers that played before must first pause,
     * which clears the url, so the helper waits for the new url instead of returning the old one.
     */
    private fun playCurrent(): String? {
        App.player.playCurrentStation()
        waitUntil("a station to play") { App.player.playerUrl.value != null }
        return App.player.playerUrl.value
    }

    private fun locatedAt(lat: Double, lon: Double) {
        // Permission is granted before launch so that it is already held when the activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        launch()
        // The fix is handed straight to the start-up listener, as if a location provider had
        // answered.
        StartLocationListener.onSuccess(location(lat, lon))
        waitUntil("the location") { App.player.currentLocation.value != null }
    }

    @Test
    fun nearestRegionStationWithin50KmPlaysAndTakesSlotZero() {
        // Per the test name, this point lies within 50 km of the Moscow station. That station
        // plays and replaces slot 0.
        locatedAt(55.70, 37.50)
        assertEquals(moscow, playCurrent())
        assertEquals("one-moscow", App.data.coreData.data!!.stations[0].name)
    }

    @Test
    fun beyond50KmTheStationInSlotZeroPlays() {
        // A point beyond 50 km of every regional station changes nothing, so slot 0's Radio Two
        // plays.
        locatedAt(52.52, 13.40)
        assertEquals("http://stream.radio.example/two/128.m3u8", playCurrent())
    }

    @Test
    fun savedRegionStationIsHonouredOnce() {
        launch()
        // The saved value is a display name. It is matched to a config station, which then plays
        // and takes slot 0.
        App.preferences.regionStation = "Radio One Petersburg"
        assertEquals("http://stream.radio.example/petersburg/128.m3u8", playCurrent())
        assertEquals("one-petersburg", App.data.coreData.data!!.stations[0].name)
        // The saved region applies only once. After a pause and a manual switch to stations[2],
        // Radio Three plays instead of Petersburg.
        App.player.pause()
        App.player.setStation(App.data.coreData.data!!.stations[2])
        assertEquals("http://stream.radio.example/three/128.m3u8", playCurrent())
    }

    @Test
    fun savedRegionStationMissingFromTheConfigPlaysTheCurrentStation() {
        launch()
        // No config station carries this display name, so the station already current, Radio One,
        // plays. Slot 0 stays "two".
        App.preferences.regionStation = "Radio One Kazan"
        assertEquals("http://stream.radio.example/one/128.m3u8", playCurrent())
        assertEquals("two", App.data.coreData.data!!.stations[0].name)
    }

    @Test
    fun locationPermissionRefusedChangesNothingGrantedAsksAgain() {
        val activity = launch()
        // The activity asks for location permission on launch with request code 0.
        assertEquals(0, shadowOf(activity).lastRequestedPermission.requestCode)
        // A refusal leaves currentLocation null.
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertNull(App.player.currentLocation.value)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A later grant through the same result path starts a new request, whose fix arrives
        // through RequestLocationListener and selects Moscow.
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        RequestLocationListener.onSuccess(location(55.75, 37.62))
        waitUntil("the location") { App.player.currentLocation.value?.lat == 55.75 }
        assertEquals(moscow, playCurrent())
    }

    private fun MainUI.settings() {
        click(R.id.appBotBarSettings)
        // The tab click only commits a fragment change, so the test waits until SettingsScreen is
        // both present and resumed.
        waitUntil("Settings") { supportFragmentManager.fragments.any { it is SettingsScreen && it.isResumed } }
    }

    @Test
    fun settingsAutoPlayAndRegionsPlayAndSaveTheRegionStation() {
        App.preferences.autoPlay = true
        val activity = launch()
        activity.settings()
        val autoPlay = activity.findViewById<SwitchCompat>(R.id.settingsAutoPlay)
        assertTrue(autoPlay.isChecked)
        // Clicking the switch writes the new value to the preferences at once.
        autoPlay.performClick()
        assertEquals(false, App.preferences.autoPlay)

        activity.click(R.id.settingRegionSelect)
        val regions = activity.findViewById<RecyclerView>(R.id.regionsList)
        waitUntil("the region rows") { regions.findViewHolderForAdapterPosition(1) != null }
        // Row 1 of the region list is Moscow. Choosing it plays the Moscow stream, makes it
        // current, and saves its display name as the region station.
        regions.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitUntil("Moscow") { App.player.playerUrl.value == moscow && App.player.currentStation.value?.name == "one-moscow" }
        assertEquals("Radio One Moscow", App.preferences.regionStation)
        assertEquals(App.player.currentRegionStation.value, App.player.currentStation.value)
        idle()
        fun color(position: Int) = (regions.findViewHolderForAdapterPosition(position)!!.itemView as TextView).currentTextColor
        // The chosen row's text takes the same ARGB value the alarm icon is tinted with in
        // PlayerTest, and the other rows keep 0xFF000000.
        assertEquals(0xFFF15A26.toInt(), color(1))
        assertEquals(0xFF000000.toInt(), color(0))
        // The regions toolbar's back button returns to SettingsScreen.
        activity.findViewById<View>(R.id.regionsToolbarBack).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.fragments.any { it is SettingsScreen })
    }

    @Test
    fun regionsShowTheErrorWhenTheConfigFails() {
        reload("/export/next_geomobile")
        val activity = launch()
        activity.settings()
        activity.click(R.id.settingRegionSelect)
        // When the config fails, the region screen shows its error group and hides the list.
        waitUntil("the error") { activity.findViewById<View>(R.id.regionsErrorGroup).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.regionsContentGroup).visibility)
    }
}
