/*
 * Schedules, fires and snoozes the wake-up alarm through AlarmManager. updateAlarms turns the
 * preferences alarmEnabled, alarmDays (a weekday bit mask) and alarmTime (minutes after midnight)
 * into exact RTC_WAKEUP alarms, one per selected day, each a PendingIntent that opens MainUI's
 * alarm intent. startAlarm runs when an alarm rings: it starts playback and reschedules through
 * updateAlarms.
 */
package ru.calteto.box.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import by.vkatz.katzext.utils.hasFlag
import kotlinx.coroutines.launch
import ru.calteto.box.App
import ru.calteto.box.data.ALARM_DAY_KEYS
import ru.calteto.box.ui.MainUI
import java.util.Calendar

object AlarmHelper {
    private const val SNOOZE_MINUTES = 5

    /**
     * Cancels the seven day alarms and, while the alarm is on, sets one for each selected day at alarmTime;
     * with no day selected, one at the next alarmTime.
     */
    fun updateAlarms(context: Context) {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val codes = App.APP_ALARM_PENDING_INTENT_CODES_POOL
        // All seven pool codes are cancelled first, so a day removed from the mask or a disabled
        // alarm leaves no pending alarm behind.
        codes.forEach { manager.cancel(alarmIntent(context, it)) }
        if (!App.preferences.alarmEnabled) return
        val days = App.preferences.alarmDays
        if (days == 0L) {
            // With no day selected, the one-shot alarm reuses the first pool code.
            manager.setExact(AlarmManager.RTC_WAKEUP, nextTime(null), alarmIntent(context, codes[0]))
        } else {
            (0..6).filter { days.hasFlag(ALARM_DAY_KEYS[it]) }.forEach {
                manager.setExact(AlarmManager.RTC_WAKEUP, nextTime(it), alarmIntent(context, codes[it]))
            }
        }
    }

    /**
     * Plays the station named alarmStation, or the default alarm sound, and sets the next alarms; an alarm
     * with no repeat day switches itself off.
     */
    fun startAlarm(context: Context) {
        App.data.repository.scope.launch {
            val station = App.data.coreDataDeferred.await()?.stations?.firstOrNull { it.name == App.preferences.alarmStation }
            if (station != null) App.player.setStation(station, true) else App.player.play(App.DEFAULT_ALARM)
        }
        // A one-shot alarm is switched off before updateAlarms, so that call only cancels. A
        // repeating alarm gets its next occurrences, which nextTime puts strictly after now.
        if (App.preferences.alarmDays == 0L) App.preferences.alarmEnabled = false
        updateAlarms(context)
    }

    fun snooze(context: Context) {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Five minutes is 300000 ms from now, under its own request code.
        manager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SNOOZE_MINUTES * 60000L,
            alarmIntent(context, App.APP_SNOOZED_ALARM_PENDING_INTENT_CODE))
    }

    private fun alarmIntent(context: Context, code: Int) =
        PendingIntent.getActivity(context, code, MainUI.getAlarmIntent(context), PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * The next moment at alarmTime, on the given day (0 is Monday) when there is one.
     */
    private fun nextTime(day: Int?): Long {
        val time = App.preferences.alarmTime
        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, (time / 60).toInt())
            set(Calendar.MINUTE, (time % 60).toInt())
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Steps one day at a time until the moment is in the future and, when a day is given, on
        // the matching weekday. Calendar counts Sunday as 1, so day 0 maps to (0+1)%7+1 = 2
        // (MONDAY) and day 6 to 7%7+1 = 1 (SUNDAY); alarmTime 405 gives 6:45.
        while (calendar.timeInMillis <= System.currentTimeMillis() || day != null && calendar.get(Calendar.DAY_OF_WEEK) != (day + 1) % 7 + 1) {
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        return calendar.timeInMillis
    }
}
