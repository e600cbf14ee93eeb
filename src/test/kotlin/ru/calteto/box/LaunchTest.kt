/*
 * Robolectric tests of a first start and of config parsing: the bottom bar items shown, the launch
 * counter and event notification preference, Gson ordering of both station lists, and a Station
 * parcel round trip.
 */
package ru.calteto.box

import android.os.Parcel
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.calteto.box.data.CoreData
import ru.calteto.box.data.Location
import ru.calteto.box.data.Station
import ru.calteto.box.data.Stream

class LaunchTest : AppTest() {
    @Test
    fun launchShowsListenWithDefaultStationAndCountsLaunches() {
        val activity = launch()
        waitUntil("the Listen screen") { activity.findViewById<TextView>(R.id.listenToolbarTitle)?.text == "Radio One" }
        val visible = listOf(R.id.appBotBarListen, R.id.appBotBarNews, R.id.appBotBarPrograms, R.id.appBotBarPodcasts, R.id.appBotBarSettings)
        val hidden = listOf(R.id.appBotBarCharts, R.id.appBotBarLook, R.id.appBotBarMore)
        visible.forEach { assertEquals(View.VISIBLE, activity.findViewById<View>(it).visibility) }
        hidden.forEach { assertEquals(View.GONE, activity.findViewById<View>(it).visibility) }
        assertTrue(activity.findViewById<View>(R.id.appBotBarListen).isActivated)
        // Each launch increases launchCount by one. eventNotifications starts true and keeps a
        // value that was stored.
        assertEquals(1, App.preferences.launchCount)
        assertTrue(App.preferences.eventNotifications)

        App.preferences.eventNotifications = false
        launch()
        assertEquals(2, App.preferences.launchCount)
        assertFalse(App.preferences.eventNotifications)
    }

    @Test
    fun configStationsAreOrderedBySort() {
        val json = """{"stations": [{"name": "b", "sort": 2}, {"name": "c", "sort": 3}, {"name": "a", "sort": 1}],
            "region_stations": [{"name": "y", "sort": 9}, {"name": "x", "sort": 0}], "location": {"lat": 1.5, "lon": 2.5}}"""
        val config = Gson().fromJson(json, CoreData::class.java)
        // Sorting by sort turns b(2), c(3), a(1) into a, b, c, and y(9), x(0) into x, y.
        assertEquals(listOf("a", "b", "c"), config.stations.map { it.name })
        assertEquals(listOf("x", "y"), config.region_stations.map { it.name })
    }

    @Test
    fun stationSurvivesParcel() {
        val station = Station(true, "radio", "one", "Radio One", "http://p", "http://s", hashMapOf("image128" to "http://i", "logo_cover" to "http://c"),
            arrayListOf(Stream("default", "128", "Normal", "http://a", true), Stream("hq", "192", "HQ", "http://b", false)), 7, Location(55.7, 37.6))
        val parcel = Parcel.obtain()
        station.writeToParcel(parcel, 0)
        // The parcel must be rewound to 0 before reading back what was just written.
        parcel.setDataPosition(0)
        // The read copy must equal the original, streams and location included.
        assertEquals(station, Station.createFromParcel(parcel))
        parcel.recycle()
    }
}
