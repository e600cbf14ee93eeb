/*
 * Shows the web page at the config's programsAirUrl inside WebPageScreen and marks Programs active
 * in the bottom bar.
 */
package ru.calteto.box.ui.screens.programs

import by.vkatz.katzilla.FragmentScreen
import ru.calteto.box.R
import ru.calteto.box.ui.screens.WebPageScreen

class ProgramsScreenModel : FragmentScreen.SimpleModel()

class ProgramsScreen : WebPageScreen<ProgramsScreenModel>({ it.programsAirUrl }) {
    init {
        appScreenSettings.activeBotBarItemId = R.id.appBotBarPrograms
    }
}
