/*
 * Inflates the rating prompt and wires its three buttons. Every button leaves by asking the parent
 * screen to go back, and Rate and Never first set isRateDialogNecessary to false.
 */
package ru.calteto.box.ui.screens.rate

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import by.vkatz.katzilla.FragmentScreen
import ru.calteto.box.App
import ru.calteto.box.R
import ru.calteto.box.ui.model.AppScreen

/**
 * Asks for a rating: Rate opens the app's store page and Never stop asking; Later asks again next time.
 */
class RateScreen : AppScreen<FragmentScreen.SimpleModel>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, model: FragmentScreen.SimpleModel, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.rate_screen, container, false)

    override fun onViewCreated(view: View, model: FragmentScreen.SimpleModel, savedInstanceState: Bundle?) {
        super.onViewCreated(view, model, savedInstanceState)
        view.findViewById<View>(R.id.rateRate).setOnClickListener {
            App.preferences.isRateDialogNecessary = false
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + requireContext().packageName)))
            parent?.back()
        }
        view.findViewById<View>(R.id.rateNever).setOnClickListener {
            App.preferences.isRateDialogNecessary = false
            parent?.back()
        }
        // Later leaves isRateDialogNecessary unchanged.
        view.findViewById<View>(R.id.rateLater).setOnClickListener { parent?.back() }
    }
}
