/*
 * Builds the listen tab screen by inflating its layout and passing the view, model, lifecycle
 * owner and fragment manager to a ListenScreenContent helper. Toolbar taps then open the side
 * menu, a station selection dialog or the alarm screen. While the screen is alive, the toolbar
 * title follows the player's media info. The alarm icon tint is chosen from the saved preference
 * only when the view is created. The model's autostarted flag lets auto play start the current
 * station only while that flag is still false, and every resume asks the helper to reload its
 * playlist.
 */
package ru.calteto.box.ui.screens.listen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import kotlinx.android.synthetic.main.listen_screen.view.*

import ru.calteto.box.App
import ru.calteto.box.R
import ru.calteto.box.ui.model.AppScreen
import ru.calteto.box.ui.screens.alarm.AlarmScreen
import ru.calteto.box.utils.AppUtils

class ListenScreen : AppScreen<ListenScreenModel>()
{
    private val content = ListenScreenContent()

    init
    {
        appScreenSettings.activeBotBarItemId = R.id.appBotBarListen
        appScreenSettings.miniPlayerVisible = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, model: ListenScreenModel, savedInstanceState: Bundle?): View
    {
        return inflater.inflate(R.layout.listen_screen, container, false)
    }

    override fun onViewCreated(view: View, model: ListenScreenModel, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, model, savedInstanceState)
        val lifecycleOwner = this
        // The content helper is initialised before the listeners are attached, because the title
        // tap calls into it. The !! throws if the fragment has no fragment manager at this point.
        content.init(view, model, lifecycleOwner, fragmentManager!!)

        requireView().listenToolbarList.setOnClickListener {
            App.analytics.logEvent { }
            sideMenu?.toggle()
        }

        requireView().listenToolbarTitle.setOnClickListener {
            content.showStationSelectionDialog(context!!)
        }

        requireView().listenToolbarAlarm.setColorFilter(ContextCompat.getColor(context!!, R.color.textGray))
        requireView().listenToolbarAlarm.setOnClickListener {
            parent?.go<AlarmScreen>()
        }

        // Alarm icon tint reflects whether the alarm is enabled
        if (App.preferences.alarmEnabled) { AppUtils.setDrawableThemedTint(requireView().listenToolbarAlarm, R.attr.appColorAlarmActive) }
        else                              { AppUtils.setDrawableThemedTint(requireView().listenToolbarAlarm, R.attr.appColorAlarmDisabled) }

        App.player.mediaInfo.observe(lifecycleOwner) {
            requireView().listenToolbarTitle.text = it.data.stationTitle
        }

        // Autostart once if auto play is enabled
        if (!model.autostarted && App.preferences.autoPlay)
        {
            App.player.playCurrentStation()
            // The flag is set after playback starts, so a later onViewCreated with the same model
            // skips autostart.
            model.autostarted = true
        }
    }

    override fun onResume()
    {
        super.onResume()
        content.makeReloadPlayList()
    }
}
