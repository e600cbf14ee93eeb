/*
 * Robolectric tests for the content tabs and entry points: News from the RSS feed, Programs,
 * Charts and Podcasts from the config, the Look video screen, the More rows, notification actions
 * at start and through onNewIntent, and the three rating buttons. Screens are detected as resumed
 * fragments of MainUI, and started activities are read from the shadow application's queue.
 */
package ru.calteto.box

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.onesignal.OSNotification
import com.onesignal.OSNotificationOpenResult
import com.onesignal.OSNotificationPayload
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView
import stubs.radio.RadioServer
import ru.calteto.box.ui.MainUI
import ru.calteto.box.ui.screens.alarm.AlarmScreen
import ru.calteto.box.ui.screens.listen.ListenScreen
import ru.calteto.box.ui.screens.look.LookScreen
import ru.calteto.box.ui.screens.more.MoreScreen
import ru.calteto.box.ui.screens.more.SettingsScreen
import ru.calteto.box.ui.screens.programs.ProgramsScreen
import ru.calteto.box.ui.screens.rate.RateScreen
import ru.calteto.box.utils.OneSignalNotificationHandler
import java.time.Duration

class ContentTest : AppTest() {
    /**
     * Waits until a fragment of that class is resumed in the activity.
     */
    private fun MainUI.shows(screen: Class<*>) = waitUntil(screen.simpleName) { supportFragmentManager.fragments.any { screen.isInstance(it) && it.isResumed } }

    /**
     * Pops started activities until one has ACTION_VIEW and returns its data. The others are
     * consumed, and null means none was queued.
     */
    private fun viewed() = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }?.dataString

    /**
     * A bottom-bar item is clicked only after Listen is up, and the wait ends once the target
     * screen resumes.
     */
    private fun MainUI.tab(id: Int, screen: Class<*>) {
        shows(ListenScreen::class.java)
        click(id)
        shows(screen)
    }

    @Test
    fun newsListsTheFeedItemsWithTheirContentAndImage() {
        val activity = launch()
        activity.tab(R.id.appBotBarNews, ru.calteto.box.ui.screens.news.NewsScreen::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.newsList)
        // A bound holder at position 1 means both items are laid out.
        waitUntil("the news") { list.findViewHolderForAdapterPosition(1) != null }
        assertTrue(activity.findViewById<View>(R.id.appBotBarNews).isActivated)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("New morning show", first.findViewById<TextView>(R.id.newsItemTitle).text.toString())
        assertEquals("The show starts on Monday.", first.findViewById<TextView>(R.id.newsItemContent).text.toString())
        assertEquals(View.VISIBLE, first.findViewById<ImageView>(R.id.newsItemImage).visibility)
        val second = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Tickets are on sale.", second.findViewById<TextView>(R.id.newsItemContent).text.toString())
        assertEquals(View.GONE, second.findViewById<ImageView>(R.id.newsItemImage).visibility)
    }

    @Test
    fun newsShowsTheErrorWhenTheFeedFails() {
        val activity = launch()
        // The failure is registered after launch but before News opens, so only the feed request
        // fails.
        RadioServer.failing.add("/rss.xml")
        activity.tab(R.id.appBotBarNews, ru.calteto.box.ui.screens.news.NewsScreen::class.java)
        waitUntil("the error") { activity.findViewById<View>(R.id.newsError).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.newsList).visibility)
    }

    @Test
    fun programsChartsAndPodcastsShowTheConfigContent() {
        val activity = launch()
        activity.tab(R.id.appBotBarPrograms, ProgramsScreen::class.java)
        // The URL last loaded by the WebView found anywhere under appRoot.
        fun page() = shadowOf(activity.findViewById<View>(R.id.appRoot).find(WebView::class.java)).lastLoadedUrl
        assertEquals("http://radio.example/programs.html", page())
        assertTrue(activity.findViewById<View>(R.id.appBotBarPrograms).isActivated)
        activity.click(R.id.appBotBarCharts)
        waitUntil("the charts") { page() == "http://radio.example/charts.html" }
        activity.click(R.id.appBotBarPodcasts)
        // Waits until the podcasts RecyclerView has an item at position 1, then takes that list.
        val list = activity.findViewById<View>(R.id.appRoot).let { root -> waitUntil("the podcasts") { root.find(RecyclerView::class.java)?.findViewHolderForAdapterPosition(1) != null }; root.find(RecyclerView::class.java)!! }
        assertTrue(activity.findViewById<View>(R.id.appBotBarPodcasts).isActivated)
        assertEquals("Top Twenty", (list.findViewHolderForAdapterPosition(1)!!.itemView as TextView).text.toString())
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Tapping a podcast plays its file through PlayerService's player.
        waitUntil("the podcast") { player().url == "http://radio.example/podcasts/top20.mp3" }
    }

    private fun notification(action: Int, value: String): Intent {
        // Builds the result that OneSignal would pass and runs the real handler. The intent it
        // started is popped and returned, for use with launch or onNewIntent.
        OneSignalNotificationHandler(app).notificationOpened(OSNotificationOpenResult().apply {
            notification = OSNotification().apply {
                payload = OSNotificationPayload().apply { additionalData = JSONObject(mapOf("action" to action, "value" to value)) }
            }
        })
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun lookPlaysTheVideoAndStopsTheRadio() {
        // PLAY_VIDEO opens Look and starts the config's video stream. The radio is stopped, so
        // playerUrl is null.
        val activity = launch(notification(MainUI.NOTIFICATION_ACTION_PLAY_VIDEO, ""))
        activity.shows(LookScreen::class.java)
        val video = activity.findViewById<VideoView>(R.id.lookVideoPlayer)
        assertEquals("http://radio.example/video.m3u8", shadowOf(video).videoURIString)
        assertEquals(ShadowVideoView.START, shadowOf(video).currentVideoState)
        assertNull(App.player.playerUrl.value)
        activity.click(R.id.lookVideoPlayerContainer)
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).currentVideoState)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.listenPlay).visibility)
    }

    @Test
    fun lookShowsTheErrorWhenTheConfigFails() {
        // The config is reloaded with this path failing before Look opens.
        reload("/export/next_geomobile")
        val activity = launch(notification(MainUI.NOTIFICATION_ACTION_PLAY_VIDEO, ""))
        activity.shows(LookScreen::class.java)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.listenErrorGroup).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.lookContentGroup).visibility)
    }

    @Test
    fun moreRowsOpenTheirScreens() {
        App.preferences.alarmEnabled = true
        val activity = launch()
        activity.tab(R.id.appBotBarMore, MoreScreen::class.java)
        // An enabled alarm tints the toolbar alarm icon, so a colour filter is set.
        assertTrue(activity.findViewById<ImageView>(R.id.moreToolbarAlarm).colorFilter != null)
        activity.click(R.id.moreToolbarList)
        // The list button toggles the sliding menu; the second click closes it before the rows are
        // tried.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.appSlidingMenu).visibility)
        activity.click(R.id.moreToolbarList)
        listOf(R.id.moreToolbarAlarm to AlarmScreen::class.java, R.id.morePrograms to ProgramsScreen::class.java, R.id.moreSettings to SettingsScreen::class.java).forEach { (row, screen) ->
            activity.click(row)
            activity.shows(screen)
            // Back from each row's screen must return to More before the next row is tried.
            activity.onBackPressed()
            activity.shows(MoreScreen::class.java)
        }
    }

    @Test
    fun notificationActionsAfterTheSplash() {
        // The action stays in the intent's extras. After the splash the app shows Listen and opens
        // the value with ACTION_VIEW.
        val url = notification(MainUI.NOTIFICATION_ACTION_URL, "http://radio.example/programs.html")
        assertEquals(MainUI.NOTIFICATION_ACTION_URL, url.getIntExtra(MainUI.NOTIFICATION_ACTION_KEY, 0))
        launch(url).shows(ListenScreen::class.java)
        assertEquals("http://radio.example/programs.html", viewed())

        // The test expects the upper-case value to pick station three, and an unknown name to
        // leave the current station playing.
        launch(notification(MainUI.NOTIFICATION_ACTION_PLAY_AUDIO, "THREE"))
        waitUntil("Radio Three") { player().url == "http://stream.radio.example/three/128.m3u8" }
        launch(notification(MainUI.NOTIFICATION_ACTION_PLAY_AUDIO, "unknown"))
        waitUntil("the current station") { App.player.playerUrl.value == "http://stream.radio.example/three/128.m3u8" && player().isPlaying }
    }

    @Test
    fun runningAppTakesNotificationsThroughOnNewIntent() {
        // A single activity receives every notification through onNewIntent; it is destroyed here
        // because launch did not record it.
        val controller = Robolectric.buildActivity(MainUI::class.java).setup()
        val activity = controller.get()
        waitUntil("the config") { !App.data.coreData.isLoading }
        activity.shows(ListenScreen::class.java)
        controller.newIntent(notification(MainUI.NOTIFICATION_ACTION_PLAY_VIDEO, ""))
        activity.shows(LookScreen::class.java)
        // The plain notification intent brings Listen back from Look.
        controller.newIntent(MainUI.getNotificationIntent(app))
        activity.shows(ListenScreen::class.java)
        controller.newIntent(notification(MainUI.NOTIFICATION_ACTION_PLAY_AUDIO, "two"))
        waitUntil("Radio Two") { App.player.playerUrl.value == "http://stream.radio.example/two/128.m3u8" }
        controller.pause().stop().destroy()
    }

    private fun rate(button: Int) {
        val activity = launch()
        // The test expects the prompt after five minutes of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        activity.shows(RateScreen::class.java)
        activity.click(button)
        // Every button closes the prompt.
        assertFalse(activity.supportFragmentManager.fragments.any { it is RateScreen })
    }

    @Test
    fun ratePromptButtons() {
        // The runs are ordered. Later keeps the flag set and Never clears it; the flag is then set
        // again by hand so that Rate can show the prompt and clear it too.
        rate(R.id.rateLater)
        assertTrue(App.preferences.isRateDialogNecessary)
        rate(R.id.rateNever)
        assertFalse(App.preferences.isRateDialogNecessary)
        App.preferences.isRateDialogNecessary = true
        rate(R.id.rateRate)
        assertFalse(App.preferences.isRateDialogNecessary)
        // Rate opened the store page for this app's package.
        assertEquals("market://details?id=ru.calteto.box", viewed())
    }
}
