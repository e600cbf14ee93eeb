/*
 * Alarm weekday picker: one checkbox per short day name, each flipping its day's bit in the stored
 * alarmDays mask and then asking AlarmHelper to update the alarms.
 */
package ru.calteto.box.ui.screens.alarm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import by.vkatz.katzext.utils.hasFlag
import by.vkatz.katzilla.FragmentScreen
import ru.calteto.box.App
import ru.calteto.box.R
import ru.calteto.box.data.ALARM_DAY_KEYS
import ru.calteto.box.ui.model.AppScreen
import ru.calteto.box.utils.AlarmHelper

/**
 * Seven days; each toggles its bit in alarmDays and the alarms follow.
 */
class DaysSelectorScreen : AppScreen<FragmentScreen.SimpleModel>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, model: FragmentScreen.SimpleModel, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.days_selector_screen, container, false)

    override fun onViewCreated(view: View, model: FragmentScreen.SimpleModel, savedInstanceState: Bundle?) {
        super.onViewCreated(view, model, savedInstanceState)
        view.findViewById<View>(R.id.daysToolbarBack).setOnClickListener { parent?.back() }
        val list = view.findViewById<LinearLayout>(R.id.daysList)
        // Index i of short_days maps to ALARM_DAY_KEYS[i], so the array must list Monday first and
        // hold at most seven names.
        resources.getStringArray(R.array.short_days).forEachIndexed { index, name ->
            list.addView(CheckBox(context).apply {
                text = name
                // Set before the listener is attached, so the initial state does not toggle the
                // bit.
                isChecked = App.preferences.alarmDays.hasFlag(ALARM_DAY_KEYS[index])
                setOnCheckedChangeListener { _, _ ->
                    App.preferences.alarmDays = App.preferences.alarmDays xor ALARM_DAY_KEYS[index]
                    AlarmHelper.updateAlarms(context)
                }
            })
        }
    }
}
