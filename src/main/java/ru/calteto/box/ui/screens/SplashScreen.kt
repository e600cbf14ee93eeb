/*
 * Waits for the config to finish loading, whether it succeeded or not, then hands off exactly
 * once.
 */
package ru.calteto.box.ui.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import by.vkatz.katzilla.FragmentScreen
import ru.calteto.box.App
import ru.calteto.box.R
import ru.calteto.box.ui.model.AppScreen
import ru.calteto.box.ui.screens.listen.ListenScreen
import ru.calteto.box.ui.screens.listen.ListenScreenModel

/**
 * The action, if any, replaces the default move to Listen; done records that the hand-off
 * happened.
 */
class SplashScreenModel(val action: (() -> Unit)? = null) : FragmentScreen.SimpleModel() {
    var done = false
}

/**
 * Shows the logo until the config has loaded, then runs the model's action or goes to Listen. Shown again
 * after that, it leaves the app.
 */
class SplashScreen : AppScreen<SplashScreenModel>() {

    init {
        appScreenSettings.botBarVisible = false
        appScreenSettings.miniPlayerVisible = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, model: SplashScreenModel, savedInstanceState: Bundle?): View =
        ImageView(inflater.context).apply { setImageResource(R.drawable.logo) }

    override fun onViewCreated(view: View, model: SplashScreenModel, savedInstanceState: Bundle?) {
        super.onViewCreated(view, model, savedInstanceState)
        // done lives on the model, which outlives the view, so coming back here after the hand-off
        // closes the activity.
        if (model.done) {
            requireActivity().finish()
            return
        }
        App.data.coreData.observe(viewLifecycleOwner) {
            // The holder is read at dispatch time, so isLoading is load's current state; done
            // stops later config notifications from starting a second hand-off.
            if (!it.isLoading && !model.done) {
                model.done = true
                // A failed load, with null data, still moves on.
                model.action?.invoke() ?: parent?.go(ListenScreen::class, ListenScreenModel(), null)
            }
        }
    }
}
