/*
 * Ringing-alarm screen, without bottom bar or mini player, showing the stored alarm station title.
 */
package ru.calteto.box.ui.screens.alarm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import by.vkatz.katzilla.FragmentScreen
import ru.calteto.box.App
import ru.calteto.box.R
import ru.calteto.box.ui.model.AppScreen
import ru.calteto.box.utils.AlarmHelper

/**
 * The ringing alarm: Stop pauses and leaves, Snooze pauses, sets the snoozed alarm and leaves.
 */
class TriggeredAlarmScreen : AppScreen<FragmentScreen.SimpleModel>() {

    init {
        appScreenSettings.botBarVisible = false
        appScreenSettings.miniPlayerVisible = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, model: FragmentScreen.SimpleModel, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.triggered_alarm_screen, container, false)

    override fun onViewCreated(view: View, model: FragmentScreen.SimpleModel, savedInstanceState: Bundle?) {
        super.onViewCreated(view, model, savedInstanceState)
        // Empty when no alarm station was stored.
        view.findViewById<TextView>(R.id.triggeredAlarmStation).text = App.preferences.alarmStation
        view.findViewById<View>(R.id.triggeredAlarmStop).setOnClickListener {
            // pause marks playback paused and posts a null url.
            App.player.pause()
            parent?.back()
        }
        view.findViewById<View>(R.id.triggeredAlarmSnooze).setOnClickListener {
            App.player.pause()
            // Both buttons stop playback first; only Snooze asks AlarmHelper to schedule again.
            AlarmHelper.snooze(requireContext())
            parent?.back()
        }
    }
}
