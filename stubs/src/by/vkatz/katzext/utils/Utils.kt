// Stand-in for the katzext library (by.vkatz.katzext), which no registry serves: the members this app calls.
package by.vkatz.katzext.utils

import android.os.Handler
import android.view.View

fun View.makeGone() {
    visibility = View.GONE
}

fun View.makeVisible() {
    visibility = View.VISIBLE
}

fun View.makeVisibleOrGone(visible: Boolean) = if (visible) makeVisible() else makeGone()

fun Handler.postDelayed(delay: Long, action: () -> Unit) = postDelayed(Runnable(action), delay)

fun Long.hasFlag(flag: Long) = this and flag == flag
