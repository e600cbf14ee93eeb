/*
 * Routes a click to the screen's activity back press; no-op when detached.
 */
package ru.calteto.box.ui.screens.more

import android.view.View

class SettingsBackListener(private val screen: SettingsScreen) : View.OnClickListener {
    override fun onClick(v: View) {
        screen.activity?.onBackPressed()
    }
}
