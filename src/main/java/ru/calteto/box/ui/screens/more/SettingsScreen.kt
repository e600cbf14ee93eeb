/*
 * Settings screen with an autoplay switch backed by App.preferences.autoPlay and a row that opens
 * RegionsScreen. update copies the stored preference into the switch, and the change listener
 * writes it back.
 */
package ru.calteto.box.ui.screens.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.appcompat.widget.SwitchCompat

import by.vkatz.katzext.utils.makeGone
import by.vkatz.katzilla.FragmentScreen

import ru.calteto.box.App
import ru.calteto.box.R
import ru.calteto.box.ui.model.AppScreen

class SettingsScreen : AppScreen<FragmentScreen.SimpleModel>() {

    init {
        appScreenSettings.activeBotBarItemId = R.id.appBotBarSettings
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, model: FragmentScreen.SimpleModel, savedInstanceState: Bundle?): View {
        App.analytics.logEvent { }
        return inflater.inflate(R.layout.settings_screen, container, false)
    }

    override fun onViewCreated(view: View, model: FragmentScreen.SimpleModel, savedInstanceState: Bundle?) {
        super.onViewCreated(view, model, savedInstanceState)
        // The back button is hidden but still gets its listener, so showing it again needs no
        // extra wiring.
        requireView().findViewById<ImageButton>(R.id.settingsToolbarBack).makeGone()
        requireView().findViewById<ImageButton>(R.id.settingsToolbarBack).setOnClickListener(SettingsBackListener(this))
        // Runs before the change listener is attached, so setting the initial state does not write
        // the same value back to preferences.
        update()
        requireView().findViewById<SwitchCompat>(R.id.settingsAutoPlay).setOnCheckedChangeListener { _, isChecked ->
            App.preferences.autoPlay = isChecked
        }
        requireView().findViewById<LinearLayout>(R.id.settingRegionSelect).setOnClickListener {
            // Each tap builds a new RegionsViewModel, so the regions screen starts from a fresh
            // model.
            parent?.go(RegionsScreen::class, RegionsViewModel(), null)
        }
    }

    /**
     * Uses requireView, so calling this while the screen has no view throws IllegalStateException.
     */
    fun update() {
        requireView().findViewById<SwitchCompat>(R.id.settingsAutoPlay).isChecked = App.preferences.autoPlay
    }
}
