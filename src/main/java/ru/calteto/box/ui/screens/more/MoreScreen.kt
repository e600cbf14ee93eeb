/*
 * Presents a menu of entry points to the alarm, podcasts, programs and settings screens, plus a
 * toolbar button that toggles the side menu. The initializer picks the highlighted bottom bar
 * item, onCreateView logs an analytics event and inflates the layout, and onViewCreated wires
 * every click handler. Each handler pushes a new screen with a fresh model through the parent's go
 * call, so nothing happens while the screen has no parent.
 */
package ru.calteto.box.ui.screens.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout

import by.vkatz.katzext.utils.makeVisibleOrGone
import by.vkatz.katzilla.FragmentScreen

import ru.calteto.box.App
import ru.calteto.box.R
import ru.calteto.box.ui.model.AppScreen
import ru.calteto.box.ui.screens.alarm.AlarmScreen
import ru.calteto.box.ui.screens.podcasts.PodcastsScreen
import ru.calteto.box.ui.screens.podcasts.PodcastsScreenModel
import ru.calteto.box.ui.screens.programs.ProgramsScreen
import ru.calteto.box.ui.screens.programs.ProgramsScreenModel
import ru.calteto.box.utils.AppUtils

class MoreScreen : AppScreen<FragmentScreen.SimpleModel>() {

    init {
        // Set at construction, so the value is present before any lifecycle callback of this
        // screen runs.
        appScreenSettings.activeBotBarItemId = R.id.appBotBarMore
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, model: FragmentScreen.SimpleModel, savedInstanceState: Bundle?): View {
        App.analytics.logEvent { }
        return inflater.inflate(R.layout.more_screen, container, false)
    }

    override fun onViewCreated(view: View, model: FragmentScreen.SimpleModel, savedInstanceState: Bundle?) {
        super.onViewCreated(view, model, savedInstanceState)
        requireView().findViewById<ImageButton>(R.id.moreToolbarList).setOnClickListener {
            App.analytics.logEvent { }
            // A null sideMenu turns this tap into a logged event with no visible effect.
            sideMenu?.toggle()
        }
        requireView().findViewById<ImageButton>(R.id.moreToolbarAlarm).setOnClickListener {
            parent?.go(AlarmScreen::class, FragmentScreen.SimpleModel(), null)
        }
        // The alarm preference is read once, when the view is built, so changes made later only
        // show after the view is recreated; when the alarm is disabled the layout's default tint
        // stays.
        if (App.preferences.alarmEnabled) AppUtils.setDrawableThemedTint(
                requireView().findViewById<ImageButton>(R.id.moreToolbarAlarm), R.attr.appColorAlarmActive)

        // The podcasts row is collapsed to gone, so it takes no space in the LinearLayout even
        // though its listener is attached below.
        requireView().findViewById<LinearLayout>(R.id.morePodcasts).makeVisibleOrGone(false)
        requireView().findViewById<LinearLayout>(R.id.morePodcasts).setOnClickListener {
            parent?.go(PodcastsScreen::class, PodcastsScreenModel(), null)
        }
        requireView().findViewById<LinearLayout>(R.id.morePrograms).setOnClickListener {
            parent?.go(ProgramsScreen::class, ProgramsScreenModel(), null)
        }
        requireView().findViewById<LinearLayout>(R.id.moreSettings).setOnClickListener {
            parent?.go(SettingsScreen::class, FragmentScreen.SimpleModel(), null)
        }
    }
}
