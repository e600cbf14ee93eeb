/*
 * Screen for the alarm settings, with an on/off switch, an hour and minute picker, repeat days and
 * a wake-up station. Each control is filled from App.preferences when the view is created. Each
 * change is written back to the preferences, and changes to the switch or the time are followed by
 * AlarmHelper.updateAlarms. On Android 6+ the switch depends on the overlay permission: a tap
 * without it forces the switch off and offers the system settings page, and onActivityResult
 * re-reads the permission when the user returns. The time is kept as minutes since midnight and
 * split into two endless snapping wheels.
 */
package ru.calteto.box.ui.screens.alarm

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import by.vkatz.katzext.adapters.SimpleRecyclerViewAdapter
import by.vkatz.katzext.adapters.SimpleViewHolder
import by.vkatz.katzext.utils.hasFlag
import by.vkatz.katzilla.FragmentScreen

import ru.calteto.box.App
import ru.calteto.box.R
import ru.calteto.box.data.ALARM_DAY_KEYS
import ru.calteto.box.ui.model.AppScreen
import ru.calteto.box.utils.AlarmHelper

/**
 * Uses the plain SimpleModel because all state is read from and written to App.preferences rather
 * than passed in.
 */
class AlarmScreen : AppScreen<FragmentScreen.SimpleModel>() {

    /**
     * {@inheritDoc}
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, model: FragmentScreen.SimpleModel, savedInstanceState: Bundle?): View {

        // Log screen open event
        App.analytics.logEvent { "alarm_screen_opened" }

        // Passing false leaves attaching the inflated view to the fragment machinery.
        return inflater.inflate(R.layout.alarm_screen, container, false)
    }

    /**
     * {@inheritDoc}
     */
    override fun onViewCreated(view: View, model: FragmentScreen.SimpleModel, savedInstanceState: Bundle?) {
        super.onViewCreated(view, model, savedInstanceState)

        view.findViewById<ImageButton>(R.id.alarmToolbarBack).setOnClickListener {
            // Goes back through the hosting parent, if there is one.
            parent?.back()
        }

        //
        // 1) Set alarm on/off to current preference value
        // 2) Set on/off label text
        // 3) Set on/off change listener
        //
        val alarmSwitch = view.findViewById<SwitchCompat>(R.id.alarmOnOffSwitch)
        // Set before the change listener is attached below, so the initial value is neither logged
        // nor passed to AlarmHelper.
        alarmSwitch.isChecked = App.preferences.alarmEnabled

        view.findViewById<TextView>(R.id.alarmStateTitle).text =
                context!!.getString(if (alarmSwitch.isChecked) R.string.alarm_on else R.string.alarm_off)

        // Fires for user toggles and for the programmatic isChecked writes in the overlay check
        // and in onActivityResult, so those writes also refresh the label, store the value and
        // update alarms.
        alarmSwitch.setOnCheckedChangeListener { _, isChecked ->

            // Log state change
            App.analytics.logEvent { if (isChecked) "alarm_switched_on" else "alarm_switched_off" }

            this.view!!.findViewById<TextView>(R.id.alarmStateTitle).text =
                    context!!.getString(if (isChecked) R.string.alarm_on else R.string.alarm_off)

            // Store new value and update alarms
            App.preferences.alarmEnabled = isChecked
            AlarmHelper.updateAlarms(context!!)
        }

        //
        // Android 6+: check for the overlay permission needed by the alarm
        //
        alarmSwitch.setOnClickListener {

            // A tap toggles the switch and runs the change listener before this click listener
            // runs, so this check sees the new state and can undo it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(context)) {

                    val dialog = AlertDialog.Builder(context)
                    dialog.setMessage(getString(R.string.for_alarm))
                    dialog.setPositiveButton(getString(R.string.ok)) { _, _ ->

                        val intent = Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + activity?.packageName)
                        )

                        // The outcome is read in onActivityResult, which checks the permission
                        // itself rather than the result code.
                        startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE)
                    }

                    // Forced off on every tap while the permission is missing, even when the user
                    // was turning the alarm on.
                    App.preferences.alarmEnabled = false
                    // Setting the switch here fires the change listener, which logs the change,
                    // updates the label, stores false and updates alarms.
                    this.view!!.findViewById<SwitchCompat>(R.id.alarmOnOffSwitch).isChecked = false
                    dialog.show()
                }
            }
        }

        //
        // Time picker
        //
        val alarmTimeValue = App.preferences.alarmTime.toInt()

        // Stored value is minutes since midnight, for example 450 gives hour 7 and minute 30.
        view.findViewById<RecyclerView>(R.id.alarmHours).apply {
            bindTimeAdapter(this, 24, alarmTimeValue / 60) { updateAlarmTime() }
        }
        view.findViewById<RecyclerView>(R.id.alarmMinutes).apply {
            bindTimeAdapter(this, 60, alarmTimeValue % 60) { updateAlarmTime() }
        }

        // Click listeners for manual increment / decrement
        view.findViewById<ImageView>(R.id.alarmHUp).setOnClickListener {
            // Up moves to the previous value and Down to the next. The resulting scroll settles to
            // idle and so also saves the time.
            offsetPosition(this.view!!.findViewById(R.id.alarmHours), -1)
        }
        view.findViewById<ImageView>(R.id.alarmHDown).setOnClickListener {
            offsetPosition(this.view!!.findViewById(R.id.alarmHours), 1)
        }
        view.findViewById<ImageView>(R.id.alarmMUp).setOnClickListener {
            offsetPosition(this.view!!.findViewById(R.id.alarmMinutes), -1)
        }
        view.findViewById<ImageView>(R.id.alarmMDown).setOnClickListener {
            offsetPosition(this.view!!.findViewById(R.id.alarmMinutes), 1)
        }

        //
        // Set selected alarm day or days
        //
        view.findViewById<TextView>(R.id.alarmRepeatText).text = getAlarmDays()

        //
        // Set selected station
        //
        view.findViewById<TextView>(R.id.alarmWakeUpWithText).text = App.preferences.alarmStation

        //
        // Repeat days selector
        //
        view.findViewById<LinearLayout>(R.id.alarmRepeat).setOnClickListener {

            // Log event
            App.analytics.logEvent { "alarm_repeat_clicked" }

            // Repeat days are edited on a separate screen; the text here is only read when this
            // view is created.
            parent?.go(DaysSelectorScreen::class, FragmentScreen.SimpleModel(), null)
        }

        //
        // Station selection dialog
        //
        view.findViewById<LinearLayout>(R.id.alarmWakeUpWith).setOnClickListener {
            // The chosen station's name is both stored and shown at once.
            StationSelectionGridDialog.show(context!!) { station ->
                App.preferences.alarmStation = station.name
                this.view!!.findViewById<TextView>(R.id.alarmWakeUpWithText).text = station.name
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Runs for any request code, since this screen starts only one activity for a result.
            val canDrawOnOverlay = Settings.canDrawOverlays(context)

            App.preferences.alarmEnabled = canDrawOnOverlay
            // If this changes the switch, the change listener stores the value again and updates
            // alarms.
            view!!.findViewById<SwitchCompat>(R.id.alarmOnOffSwitch).isChecked = canDrawOnOverlay
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Get alarm days text for current user selection
     *
     * @return alarm days text
     */
    private fun getAlarmDays(): String {

        // alarmDays is a bit mask: 0 has no bits set, 127 has all seven low bits, 31 has bits 0–4
        // and 96 has bits 5 and 6. These masks get fixed labels.
        val preference = App.preferences.alarmDays

        return when (preference) {
            0L -> getString(R.string.alarm_never)
            127L -> getString(R.string.alarm_every_day)
            31L -> getString(R.string.alarm_work_days)
            96L -> getString(R.string.alarm_weekends_days)
            else -> {
                // Any other mask lists the short names of the set days in index order, joined by
                // the divider string.
                getString(R.string.alarm_days_divider).let { divider ->
                    resources.getStringArray(R.array.short_days).let { names ->

                        (0..6)
                                .filter { preference.hasFlag(ALARM_DAY_KEYS[it]) }
                                .joinToString(separator = divider, transform = { names[it] })
                    }
                }
            }
        }
    }

    /**
     * Update alarm time according to what is selected in the picker
     */
    private fun updateAlarmTime() {

        // The fully visible row is the snapped one. When no row is fully visible the position is
        // -1, and getItemAt(-1) is -1 because Kotlin's % keeps the dividend's sign.
        val hours = view!!.findViewById<RecyclerView>(R.id.alarmHours).run {
            (adapter as TimeAdapter).getItemAt((layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition())
        }

        val minutes = view!!.findViewById<RecyclerView>(R.id.alarmMinutes).run {
            (adapter as TimeAdapter).getItemAt((layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition())
        }

        // Skips saving while either wheel has no settled row.
        if (hours == -1 || minutes == -1) {
            return
        }

        // For example, 7 hours and 30 minutes are saved as 450.
        App.preferences.alarmTime = (hours * 60 + minutes).toLong()

        AlarmHelper.updateAlarms(context!!)
    }

    /**
     * Set up and bind time picker adapter
     *
     * @param target target recycler view to bind adapter to
     * @param max max value of time section
     * @param current current value of time section
     * @param update function to be called on time section change
     */
    private fun bindTimeAdapter(target: RecyclerView, max: Int, current: Int,
                                update: () -> Unit) {

        target.layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.VERTICAL, false)
        target.adapter = TimeAdapter(max)
        // Starts near the middle of the endless list at a multiple of max, so the row shows
        // current. For max 24, 1073741823 - 15 = 1073741808, which is divisible by 24, and
        // 1073741808 + 7 shows 07.
        target.scrollToPosition(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % max + current)

        // Snapping makes each fling end on a single row, which the update then reads.
        LinearSnapHelper().attachToRecyclerView(target)

        // Report the new value once scrolling has settled
        target.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Reports only once scrolling and snapping have stopped, not on every frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    update()
                }
            }
        })
    }

    /**
     * Scrolls one row from the first, possibly partly visible, row. Reaching idle triggers the
     * update callback.
     */
    private fun offsetPosition(target: RecyclerView, offset: Int) {

        (target.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition().let {
            target.smoothScrollToPosition(it + offset)
        }
    }

    /**
     * Adapter class for binding time section entries to recycler views
     *
     * @param max max values of section, e.g. 24 hours in a day
     */
    private class TimeAdapter(private val max: Int) : SimpleRecyclerViewAdapter<Int>(
            ArrayList(),
            { it },
            R.layout.alarm_time_picker_item,
            { (itemView as TextView).text = String.format("%02d", it) }
    ) {

        /**
         * {@inheritDoc}
         */
        override fun onBindViewHolder(holder: SimpleViewHolder<Int>, position: Int) =
                holder.bind(getItemAt(position))

        /**
         * {@inheritDoc}
         */
        override fun getItemCount() = Integer.MAX_VALUE

        /**
         * Get entry for a position in max range
         *
         * @param pos position to get entry for
         *
         * @return entry
         */
        override fun getItemAt(pos: Int) = pos % getMax()

        /**
         * @return max value of time section
         */
        fun getMax() = max

    } // TimeAdapter

    companion object {

        /**
         * Sent with the overlay settings intent; onActivityResult does not compare it.
         */
        const val ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 2323
    }
}
