/*
 * Listen screen model holding one flag, autostarted, false at first.
 */
package ru.calteto.box.ui.screens.listen

import by.vkatz.katzilla.FragmentScreen

class ListenScreenModel : FragmentScreen.SimpleModel() {
    var autostarted = false
}
