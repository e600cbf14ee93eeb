/*
 * Charts tab: shows the page at the config's chartsUrl with the Charts bottom-bar item active.
 */
package ru.calteto.box.ui.screens.charts

import by.vkatz.katzilla.FragmentScreen
import ru.calteto.box.R
import ru.calteto.box.ui.screens.WebPageScreen

class ChartsScreenModel : FragmentScreen.SimpleModel()

class ChartsScreen : WebPageScreen<ChartsScreenModel>({ it.chartsUrl }) {
    init {
        appScreenSettings.activeBotBarItemId = R.id.appBotBarCharts
    }
}
