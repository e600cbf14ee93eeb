/*
 * Launches the app, waits until the Listen screen shows a station title and an artist, prints
 * those texts with the song and the visible bottom-bar tabs, then draws the window's decor view
 * into an ARGB bitmap and writes it out as a PNG.
 */
package ru.calteto.box

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import ru.calteto.box.ui.MainUI
import java.io.File

/**
 * The README's start command: the app launched under Robolectric as a user would, against the radio server
 * stand-in. It prints what the Listen screen shows and saves a picture of the window as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {
    @Test
    fun run() {
        val activity = launch()
        waitUntil("the Listen screen") { !activity.findViewById<TextView>(R.id.listenToolbarTitle)?.text.isNullOrEmpty() }
        waitUntil("the track") { !activity.findViewById<TextView>(R.id.listenArtist).text.isNullOrEmpty() }
        // A fixed half-second sleep gives work running off the test thread time to finish. idle
        // then lets whatever that work posted run before the screen is read.
        Thread.sleep(500)
        idle()
        // Each visible bar child must be a ViewGroup whose first child is a TextView, or the casts
        // throw. The activated tab is marked, and joinToString separates the tabs with ", ".
        val tabs = activity.findViewById<ViewGroup>(R.id.appBotBar).let { bar ->
            (0 until bar.childCount).map { bar.getChildAt(it) as ViewGroup }.filter { it.visibility == View.VISIBLE }
                .joinToString { ((it.getChildAt(0) as TextView).text.toString()) + if (it.isActivated) " (active)" else "" }
        }
        println("""
            |=== Radio Box is running ===
            |Station: ${activity.findViewById<TextView>(R.id.listenToolbarTitle).text}
            |Artist:  ${activity.findViewById<TextView>(R.id.listenArtist).text}
            |Song:    ${activity.findViewById<TextView>(R.id.listenSong).text}
            |Tabs:    $tabs
            """.trimMargin())
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target directory must already exist, or opening the stream fails. For PNG the
        // quality of 100 is ignored, since the format is lossless.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/start.png")
    }
}
