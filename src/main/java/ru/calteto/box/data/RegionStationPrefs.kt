/*
 * Returns a property reference to the module's prefs rather than its value.
 */
package ru.calteto.box.data

fun Repository.PreferencesModule.regionStationPrefs() = this::prefs
