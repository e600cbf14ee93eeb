/*
 * Small UI helpers: opening a URL in a Custom Tab, tinting images with a theme colour, thin
 * wrappers over ActivityCompat permission calls, legacy-mode HTML text, and a click listener that
 * drops repeated taps.
 */
package ru.calteto.box.utils

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.ActivityCompat
import androidx.core.text.HtmlCompat

object AppUtils {
    fun runChromeTab(context: Context, url: String) {
        CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
    }

    /**
     * Tints the image with the colour that the theme gives the attribute.
     */
    fun setDrawableThemedTint(imageView: ImageView, attr: Int) {
        val value = TypedValue()
        // resolveRefs = true follows attribute references down to the final value, whose data the
        // colour filter then uses as a colour.
        imageView.context.theme.resolveAttribute(attr, value, true)
        imageView.setColorFilter(value.data)
    }
}

fun checkSelfPermissionCompat(activity: Activity, permission: String) = ActivityCompat.checkSelfPermission(activity, permission)

fun requestPermissionsCompat(activity: Activity, permissions: Array<String>, requestCode: Int) =
    ActivityCompat.requestPermissions(activity, permissions, requestCode)

fun TextView.setHtmlText(html: String) {
    text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
}

/**
 * A second tap is ignored while the first one is handled.
 */
fun View.setLockableOnClickListener(action: (View) -> Unit) {
    var locked = false
    setOnClickListener {
        if (!locked) {
            locked = true
            action(it)
            // The lock is released on the next main-loop message after the action, so taps
            // delivered before then are dropped; each listener keeps its own flag.
            post { locked = false }
        }
    }
}
