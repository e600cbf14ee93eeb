/*
 * Robolectric tests for the alarm: the settings screen reached from Listen, the repeat labels for
 * day masks, the AlarmManager alarms that AlarmHelper.updateAlarms leaves, and the ringing screen
 * with its Stop and Snooze buttons. Scheduled alarms are read from the shadow AlarmManager, so
 * each assertion counts what is pending after the last update.
 */
package ru.calteto.box

import android.app.AlarmManager
import android.content.Context
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import ru.calteto.box.ui.MainUI
import ru.calteto.box.ui.screens.alarm.AlarmScreen
import ru.calteto.box.ui.screens.alarm.TriggeredAlarmScreen
import ru.calteto.box.utils.AlarmHelper
import java.util.Calendar

class AlarmTest : AppTest() {
    /**
     * A getter, so every read sees the alarms pending at that moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    /**
     * Waits for the Listen title of the default station, opens the alarm screen from its toolbar
     * and waits until that screen is resumed.
     */
    private fun MainUI.alarmScreen() {
        waitUntil("the Listen screen") { findViewById<TextView>(R.id.listenToolbarTitle)?.text == "Radio One" }
        click(R.id.listenToolbarAlarm)
        waitUntil("the alarm screen") { supportFragmentManager.fragments.any { it is AlarmScreen && it.isResumed } }
    }

    @Test
    fun alarmSettingsSwitchWheelsRepeatDaysAndStation() {
        App.preferences.alarmTime = 7 * 60 + 30L
        val activity = launch()
        activity.alarmScreen()
        val switch = activity.findViewById<SwitchCompat>(R.id.alarmOnOffSwitch)
        assertFalse(switch.isChecked)
        assertEquals("Alarm off", activity.text(R.id.alarmStateTitle))
        switch.performClick()
        // Without overlay permission the switch shows a dialog and leaves the alarm off.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(switch.isChecked || App.preferences.alarmEnabled)

        ShadowSettings.setCanDrawOverlays(true)
        switch.performClick()
        assertTrue(App.preferences.alarmEnabled)
        assertEquals("Alarm on", activity.text(R.id.alarmStateTitle))
        // No repeat day is selected yet, so exactly one alarm is scheduled.
        assertEquals(1, alarms.size)

        val hours = activity.findViewById<RecyclerView>(R.id.alarmHours)
        // The hour wheel repeats, so the first visible position modulo 24 is the hour shown.
        fun hour() = (hours.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() % 24
        waitUntil("the wheels") { hour() == 7 }
        activity.click(R.id.alarmHDown)
        // alarmHDown moves 7:30 to 8:30, which is 8*60+30 = 510 minutes.
        waitUntil("the new hour") { App.preferences.alarmTime == 8 * 60 + 30L }
        assertEquals("Never", activity.text(R.id.alarmRepeatText))

        activity.click(R.id.alarmRepeat)
        val days = activity.findViewById<LinearLayout>(R.id.daysList)
        (days.getChildAt(0) as CheckBox).performClick()
        (days.getChildAt(2) as CheckBox).performClick()
        // The first and third boxes (Mon, Wed) set bits 1 and 4, giving 1+4 = 5, and two day
        // alarms replace the single one.
        assertEquals(5L, App.preferences.alarmDays)
        assertEquals(2, alarms.size)
        activity.click(R.id.daysToolbarBack)
        assertEquals("Mon, Wed", activity.text(R.id.alarmRepeatText))

        activity.click(R.id.alarmWakeUpWith)
        val grid = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView.find(RecyclerView::class.java)!!
        waitUntil("the grid") { grid.findViewHolderForAdapterPosition(2) != null }
        grid.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        idle()
        assertEquals("three", App.preferences.alarmStation)
        assertEquals("three", activity.text(R.id.alarmWakeUpWithText))
    }

    @Test
    fun repeatTextForDayMasks() {
        val activity = launch()
        // 127 sets all seven bits; 31 is the five low bits (Mon to Fri); 96 = 32+64 (Sat, Sun); 37
        // = 1+4+32 (Mon, Wed, Sat).
        mapOf(0L to "Never", 127L to "Every day", 31L to "Work days", 96L to "Weekends", 37L to "Mon, Wed, Sat").forEach { (mask, text) ->
            App.preferences.alarmDays = mask
            activity.alarmScreen()
            assertEquals(text, activity.text(R.id.alarmRepeatText))
            // Leaving through the toolbar returns to Listen, so alarmScreen can open the screen
            // again for the next mask.
            activity.click(R.id.alarmToolbarBack)
        }
    }

    @Test
    fun alarmsAreSetForEachSelectedDayAtTheAlarmTime() {
        launch()
        App.preferences.alarmTime = 6 * 60 + 45L
        App.preferences.alarmEnabled = true
        // No day still gives one alarm; otherwise there is one alarm per set bit.
        mapOf(0L to 1, 1L to 1, 31L to 5, 127L to 7).forEach { (mask, count) ->
            App.preferences.alarmDays = mask
            AlarmHelper.updateAlarms(app)
            assertEquals(count, alarms.size)
        }
        App.preferences.alarmDays = 1L
        AlarmHelper.updateAlarms(app)
        // Mask 1 is Monday only, so the single alarm must fall on a Monday at 6:45.
        val monday = Calendar.getInstance().apply { timeInMillis = alarms[0].triggerAtTime }
        assertEquals(Calendar.MONDAY, monday.get(Calendar.DAY_OF_WEEK))
        assertEquals(6, monday.get(Calendar.HOUR_OF_DAY))
        assertEquals(45, monday.get(Calendar.MINUTE))
        App.preferences.alarmEnabled = false
        AlarmHelper.updateAlarms(app)
        assertEquals(0, alarms.size)
    }

    private fun ring(): MainUI {
        // This is the same intent that AlarmHelper's PendingIntents carry, so the activity starts
        // as it would when an alarm fires.
        val activity = launch(MainUI.getAlarmIntent(app))
        waitUntil("the ringing alarm") { activity.supportFragmentManager.fragments.any { it is TriggeredAlarmScreen && it.isResumed } }
        return activity
    }

    @Test
    fun alarmPlaysTheStationAndStopLeaves() {
        App.preferences.alarmStation = "three"
        App.preferences.alarmEnabled = true
        App.preferences.alarmDays = 96L
        val activity = ring()
        waitUntil("the station") { player().url == "http://stream.radio.example/three/128.m3u8" && player().isPlaying }
        assertEquals("three", activity.text(R.id.triggeredAlarmStation))
        // 96 marks Saturday and Sunday, so ringing reschedules both and the alarm stays enabled.
        assertEquals(2, alarms.size)
        activity.click(R.id.triggeredAlarmStop)
        waitUntil("the player to stop") { player().isStopped }
        assertTrue(activity.isFinishing)
        assertTrue(App.preferences.alarmEnabled)
    }

    @Test
    fun alarmWithoutStationPlaysTheDefaultSoundSnoozesAndSwitchesOff() {
        App.preferences.alarmEnabled = true
        val activity = ring()
        waitUntil("the alarm sound") { player().url == "default_alarm.mp3" }
        assertEquals(App.DEFAULT_ALARM, App.player.playerUrl.value)
        // With alarmDays 0, ringing switches the alarm off and leaves no alarm, so the snooze
        // alarm set afterwards is the only one.
        assertFalse(App.preferences.alarmEnabled)
        assertEquals(0, alarms.size)
        activity.click(R.id.triggeredAlarmSnooze)
        waitUntil("the player to stop") { player().isStopped }
        assertEquals(App.APP_SNOOZED_ALARM_PENDING_INTENT_CODE, shadowOf(alarms.single().operation).requestCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun runningAppRingsThroughOnNewIntent() {
        App.preferences.alarmStation = "two"
        // Built without launch, so this activity is torn down here rather than in stopHost, and
        // the alarm arrives through onNewIntent.
        val controller = org.robolectric.Robolectric.buildActivity(MainUI::class.java).setup()
        waitUntil("the config") { !App.data.coreData.isLoading }
        controller.newIntent(MainUI.getAlarmIntent(app))
        waitUntil("the ringing alarm") { controller.get().supportFragmentManager.fragments.any { it is TriggeredAlarmScreen && it.isResumed } }
        waitUntil("the station") { player().url == "http://stream.radio.example/two/128.m3u8" }
        controller.pause().stop().destroy()
    }
}
