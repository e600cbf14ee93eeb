/*
 * Base for screens that apply their bottom bar, mini player, bottom-bar selection and orientation
 * to the hosting activity on every resume. Subclasses set appScreenSettings in init; nothing
 * applies unless the activity implements AppScreenParent.
 */
package ru.calteto.box.ui.model

import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import by.vkatz.katzext.utils.makeVisibleOrGone
import by.vkatz.katzext.widgets.SlideMenuLayout
import by.vkatz.katzilla.FragmentScreen

/**
 * A screen of the app: when it shows, its settings choose the active bottom-bar item, the bars and the
 * orientation.
 */
abstract class AppScreen<M : FragmentScreen.SimpleModel> : FragmentScreen<M>() {

    class AppScreenSettings {
        var activeBotBarItemId = 0
        var botBarVisible = true
        var miniPlayerVisible = true
        var orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    interface AppScreenParent {
        val botBar: ViewGroup
        val miniPlayer: ViewGroup
        val sideMenu: SlideMenuLayout
        val sidingMenu: View
    }

    /**
     * Read only in onResume, so later changes take effect on the next resume.
     */
    val appScreenSettings = AppScreenSettings()

    /**
     * Null when the activity does not implement AppScreenParent.
     */
    val sideMenu: SlideMenuLayout?
        get() = (activity as? AppScreenParent)?.sideMenu

    override fun onResume() {
        super.onResume()
        (activity as? AppScreenParent)?.let { parent ->
            parent.botBar.makeVisibleOrGone(appScreenSettings.botBarVisible)
            parent.miniPlayer.makeVisibleOrGone(appScreenSettings.miniPlayerVisible)
            // Only the child whose id matches is activated and all others are cleared; with the
            // default 0 no child with an R id matches.
            parent.botBar.children.forEach { it.isActivated = it.id == appScreenSettings.activeBotBarItemId }
            requireActivity().requestedOrientation = appScreenSettings.orientation
        }
    }
}
