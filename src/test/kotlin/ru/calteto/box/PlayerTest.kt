/*
 * Robolectric tests that drive playback through the app's own controls. Each test checks both the
 * app-level state in App.player and the player object returned by player(). listen() launches the
 * activity and waits until Radio One is shown. playing() then blocks until App.player's playing
 * flag and the player's url and isPlaying match the expected stream, so every click is followed by
 * a wait rather than an immediate assertion. The tests depend on the config's station order and on
 * the track, playlist and cover data the app loads during the tests. The service tests reach
 * private fields of PlayerService and the player by reflection, so renaming those fields breaks
 * them.
 */
package ru.calteto.box

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.media.AudioManager
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.infteh.startrekplayer.StartrekPlayerDelegate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import ru.calteto.box.data.ITunesApiHelper
import ru.calteto.box.data.PlaylistItem
import ru.calteto.box.data.Station
import ru.calteto.box.data.Stream
import ru.calteto.box.data.fetchCoverUrl
import ru.calteto.box.ui.MainUI
import ru.calteto.box.ui.dialogs.ListenScreenDialog

class PlayerTest : AppTest() {
    /**
     * Radio One's default stream. Radio One is the station the Listen screen opens on, and the
     * station the Next/Prev traces below come back to.
     */
    private val one = "http://stream.radio.example/one/128.m3u8"

    /**
     * Reads the resource id the play button's drawable was created from, through Robolectric's
     * drawable shadow. This tells the play icon from the pause icon without comparing pixels.
     */
    private fun MainUI.playIcon() = shadowOf((findViewById<ImageView>(R.id.listenPlay)).drawable).createdFromResId

    /**
     * Every test that uses this helper starts with the Listen screen already titled Radio One. The
     * later url expectations follow from that starting point.
     */
    private fun listen(): MainUI = launch().also { activity ->
        waitUntil("the Listen screen") { activity.text(R.id.listenToolbarTitle) == "Radio One" }
    }

    /**
     * When url is null, the url clause compares the player's url with itself and always holds, so
     * only the two flags must read "not playing". The player may still hold the last stream. With
     * a url, the flags must read "playing" and the player's url must equal it exactly.
     */
    private fun playing(url: String?) = waitUntil("playing $url") {
        App.player.playerIsPlaying.value == (url != null) && player().url == (url ?: player().url) && player().isPlaying == (url != null)
    }

    @Test
    fun listenScreenPlaysPausesAndSwitchesStations() {
        val activity = listen()
        // Nothing plays on launch unless autoPlay is set, so the button starts on the play icon.
        assertEquals(R.drawable.ic_playback_play, activity.playIcon())
        activity.click(R.id.listenPlay)
        playing(one)
        assertEquals(R.drawable.ic_playback_pause, activity.playIcon())
        activity.click(R.id.listenPlay)
        playing(null)
        // Pausing clears the app-level url even though playing(null) lets the player keep its own.
        assertNull(App.player.playerUrl.value)
        assertEquals(R.drawable.ic_playback_play, activity.playIcon())

        // The config orders the stations two, one, three.
        activity.click(R.id.listenNext)
        // With the order two, one, three, Next from One goes to Three. Next from Three wraps to
        // Two, Prev from Two wraps back to Three, and Prev from Three returns to One, which is the
        // sequence the following clicks expect.
        playing("http://stream.radio.example/three/128.m3u8")
        waitUntil("Radio Three") { activity.text(R.id.listenToolbarTitle) == "Radio Three" }
        // The HQ toggle is hidden for Radio Three, yet it must reappear once Radio One plays
        // again.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.listenHq).visibility)
        activity.click(R.id.listenNext)
        playing("http://stream.radio.example/two/128.m3u8")
        activity.click(R.id.listenPrev)
        playing("http://stream.radio.example/three/128.m3u8")
        activity.click(R.id.listenPrev)
        playing(one)
        // The toggle's visibility is updated after the station change, so it is awaited rather
        // than asserted at once.
        waitUntil("the HQ toggle") { activity.findViewById<View>(R.id.listenHq).visibility == View.VISIBLE }
        activity.click(R.id.listenHq)
        // Turning HQ on switches Radio One from its 128 stream to its 192 stream, without leaving
        // the station.
        playing("http://stream.radio.example/one/192.m3u8")
    }

    @Test
    fun listenScreenShowsTrackCoverPlaylistAndStationGrid() {
        // Set before launch so the toolbar alarm icon is tinted when the screen is first built.
        App.preferences.alarmEnabled = true
        val activity = listen()
        waitUntil("the track") { activity.text(R.id.listenArtist) == "Queen" && activity.text(R.id.listenSong) == "Radio Ga Ga" }
        waitUntil("the cover") { App.player.mediaImage.data.bitmap != null }
        // Finding a cover also stores its url in ITunesApiHelper's cache, keyed by artist and
        // song.
        assertEquals("http://radio.example/img/queen-600x600.png", ITunesApiHelper.getFromCache("Queen", "Radio Ga Ga"))
        val playlist = activity.findViewById<RecyclerView>(R.id.listenPlaylist)
        // Radio One's playlist has three entries; the later switch to Radio Three must bring it
        // down to two.
        waitUntil("the playlist") { playlist.adapter!!.itemCount == 3 }
        // Checks both the colour value and the SRC_ATOP mode of the filter on the alarm icon.
        assertEquals(PorterDuffColorFilter(0xFFF15A26.toInt(), PorterDuff.Mode.SRC_ATOP), activity.findViewById<ImageView>(R.id.listenToolbarAlarm).colorFilter)

        // The same toolbar button opens the sliding menu and then closes it.
        activity.click(R.id.listenToolbarList)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.appSlidingMenu).visibility)
        activity.click(R.id.listenToolbarList)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.appSlidingMenu).visibility)

        activity.click(R.id.listenToolbarTitle)
        // Tapping the title opens an AlertDialog, and the first RecyclerView in its window is the
        // station grid.
        val grid = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView.find(RecyclerView::class.java)!!
        // The grid lays out after the dialog is shown, so the holder is awaited. Position 2 is the
        // third station in config order, Radio Three.
        waitUntil("the grid") { grid.findViewHolderForAdapterPosition(2) != null }
        grid.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        playing("http://stream.radio.example/three/128.m3u8")
        waitUntil("the new station's playlist") { playlist.adapter!!.itemCount == 2 }
    }

    @Test
    fun coverFallsBackToTheStationLogoAndIsCachedOnlyWhenFound() {
        listen()
        // Slot 0 of the config holds Radio Two, whose logo is the expected fallback cover.
        val two = App.data.coreData.data!!.stations[0]
        App.player.setStation(two)
        val unknown = PlaylistItem("Nobody Known", "Unfound Song")
        // The search finds nothing for this pair, so fetchCoverUrl returns the current station's
        // cover image and caches nothing.
        val cover = runBlocking { App.data.fetchCoverUrl(ITunesApiHelper.searchUrl(unknown), unknown) }
        assertEquals("http://radio.example/img/two_cover.png", cover)
        assertNull(ITunesApiHelper.getFromCache("Nobody Known", "Unfound Song"))
        val known = PlaylistItem("ABBA", "Waterloo")
        // A pair the search does know returns its artwork url, and that url is then cached.
        assertEquals("http://radio.example/img/abba-600x600.png", runBlocking { App.data.fetchCoverUrl(ITunesApiHelper.searchUrl(known), known) })
        assertEquals("http://radio.example/img/abba-600x600.png", ITunesApiHelper.getFromCache("ABBA", "Waterloo"))
    }

    @Test
    fun audioUrlPrefersHqWhenAskedThenDefaultThenFirst() {
        val first = Stream("low", url = "first")
        // There are three streams: a plain first one, one flagged default, and one named with
        // App.HQ_FLAG.
        val station = Station(streams = arrayListOf(first, Stream("default", url = "default", default = true), Stream(App.HQ_FLAG, url = "hq")))
        // Traced through getAudioUrl: asking for HQ gives "hq", and not asking gives the default
        // stream. A station with only the plain stream gives "first" even when HQ is asked for. A
        // station with no streams gives null.
        assertEquals("hq", App.data.getAudioUrl(station, true))
        assertEquals("default", App.data.getAudioUrl(station, false))
        assertEquals("first", App.data.getAudioUrl(Station(streams = arrayListOf(first)), true))
        assertNull(App.data.getAudioUrl(Station(), false))
    }

    @Test
    fun nothingPlaysWhenTheConfigFails() {
        reload("/export/next_geomobile")
        val activity = launch()
        // The null coreData confirms that loading the config failed after the reload.
        assertNull(App.data.coreData.data)
        // With no stations loaded, Play and Next must leave the player idle. The !! below also
        // requires the playing flag to hold false rather than no value.
        activity.click(R.id.listenPlay)
        activity.click(R.id.listenNext)
        idle()
        assertNull(App.player.playerUrl.value)
        assertFalse(App.player.playerIsPlaying.value!!)
    }

    @Test
    fun autoPlayStartsTheCurrentStationOnce() {
        // The preference is set before launch, so launching alone must start Radio One with no
        // click.
        App.preferences.autoPlay = true
        listen()
        playing(one)
    }

    @Test
    fun sideMenuSwitchesPausesAndCollapses() {
        val activity = listen()
        val menu = activity.findViewById<View>(R.id.appSlidingMenu)
        val list = activity.findViewById<RecyclerView>(R.id.appSideMenuList)
        activity.click(R.id.listenToolbarList)
        waitUntil("the station rows") { list.findViewHolderForAdapterPosition(2) != null }
        // Row 0 of the side menu is Radio Two. Tapping it switches to Radio Two and collapses the
        // menu.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.threadsItem).performClick()
        playing("http://stream.radio.example/two/128.m3u8")
        assertEquals(View.GONE, menu.visibility)
        activity.click(R.id.listenToolbarList)
        waitUntil("the rows") { list.findViewHolderForAdapterPosition(0) != null }
        // Tapping the row of the station that is already playing pauses it instead of restarting
        // it.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.threadsItem).performClick()
        playing(null)
        activity.click(R.id.appSideMenuClose)
        assertEquals(View.GONE, menu.visibility)
        activity.click(R.id.listenToolbarList)
        // Back with the menu open only collapses the menu; the activity must not finish.
        activity.onBackPressed()
        assertEquals(View.GONE, menu.visibility)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun miniPlayerFollowsThePlayerAndOpensTheDialog() {
        val activity = listen()
        // The mini player is hidden while the Listen screen itself is showing.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.appMiniPlayer).visibility)
        // Leaving for the News tab is what brings the mini player up, with the current station and
        // track.
        activity.click(R.id.appBotBarNews)
        waitUntil("the mini player") { activity.findViewById<View>(R.id.appMiniPlayer).visibility == View.VISIBLE }
        waitUntil("its track") { activity.text(R.id.appMiniPlayerStation) == "Radio One" && activity.text(R.id.appMiniPlayerArtist) == "Queen" }
        activity.click(R.id.appMiniPlayerPlay)
        playing(one)
        // The mini player's Next and Prev follow the same station order as the Listen screen: One
        // to Three and back.
        activity.click(R.id.appMiniPlayerNext)
        playing("http://stream.radio.example/three/128.m3u8")
        activity.click(R.id.appMiniPlayerPrev)
        playing(one)
        activity.click(R.id.appMiniPlayerPlay)
        playing(null)
        // Tapping the mini player's body opens the Listen screen as a ListenScreenDialog fragment.
        activity.click(R.id.appMiniPlayer)
        assertTrue(activity.supportFragmentManager.fragments.any { it is ListenScreenDialog })
    }

    @Test
    fun playerServiceNotificationActionsFocusNoiseAdsAndDestroy() {
        val activity = listen()
        activity.click(R.id.listenPlay)
        playing(one)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification is posted after playback starts, so it is awaited until it carries its
        // three actions.
        waitUntil("the notification") { shadowOf(manager).getNotification(PlayerService.NOTIFICATION_ID)?.actions?.size == 3 }
        val notification = shadowOf(manager).getNotification(PlayerService.NOTIFICATION_ID)
        assertEquals("Queen", shadowOf(notification).contentTitle)
        assertEquals("Radio Ga Ga", shadowOf(notification).contentText)
        assertEquals(listOf("Previous", "Pause", "Next"), notification.actions.map { it.title.toString() })
        val service = startService()!!
        // The notification is read again on every call, so the current intent behind each action
        // is used. The middle action first pauses and then, pressed again, resumes, so it follows
        // the playback state.
        fun action(index: Int) = shadowOf(shadowOf(manager).getNotification(PlayerService.NOTIFICATION_ID).actions[index].actionIntent).savedIntent
        // Each start id is distinct, as separate deliveries to onStartCommand would be.
        service.onStartCommand(action(1), 0, 2)
        playing(null)
        service.onStartCommand(action(1), 0, 3)
        playing(one)
        service.onStartCommand(action(2), 0, 4)
        playing("http://stream.radio.example/three/128.m3u8")
        service.onStartCommand(action(0), 0, 5)
        playing(one)

        val focus = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).lastAudioFocusRequest.listener
        // A duckable loss lowers the volume but keeps playing; the next gain restores full volume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertTrue(player().duckVolume && player().isPlaying)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertFalse(player().duckVolume)
        // A transient loss pauses, and the following gain resumes playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertTrue(player().isPaused)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(player().isPlaying)

        // The noisy broadcast pauses, and playback stays paused after idle.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        idle()
        assertTrue(player().isPaused)

        // The ad callbacks are driven through the player's private delegate field, as the player
        // would report them.
        val delegate = ReflectionHelpers.getField<StartrekPlayerDelegate>(player(), "delegate")
        delegate.daastStarted("ad", "http://radio.example/img/one_cover.png", "http://radio.example/")
        waitUntil("the ad image") { activity.findViewById<View>(R.id.listenDaast).visibility == View.VISIBLE }
        activity.click(R.id.listenDaast)
        // A tap on the ad image must reach the player as exactly one ad click.
        waitUntil("the ad click") { player().daastClicks == 1 }
        delegate.daastEnded()
        waitUntil("the ad to go") { activity.findViewById<View>(R.id.listenDaast).visibility == View.GONE }

        // The player is kept before stopService, so the assertion checks the instance that was
        // playing whatever player() returns afterwards.
        val stand = player()
        stopService()
        assertTrue(stand.isStopped)
    }

    @Test
    fun focusLostForMoreThanTwoMinutesDoesNotResume() {
        listen().click(R.id.listenPlay)
        playing(one)
        val service = startService()!!
        val focus = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).lastAudioFocusRequest.listener
        // A permanent loss pauses the player and leaves the service's focusState at Waiting.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertTrue(player().isPaused)
        assertEquals(PlayerService.FocusState.Waiting, ReflectionHelpers.getField<PlayerService.FocusState>(service, "focusState"))
        // This pushes focusLossTs back by 121000, which is two minutes and one second when counted
        // in milliseconds. The gain that follows therefore comes after a loss longer than the two
        // minutes in the test name.
        ReflectionHelpers.setField(service, "focusLossTs", ReflectionHelpers.getField<Long>(service, "focusLossTs") - 121000)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        // After such a long loss, focus is Granted again but playback stays paused.
        assertTrue(player().isPaused)
        assertEquals(PlayerService.FocusState.Granted, ReflectionHelpers.getField<PlayerService.FocusState>(service, "focusState"))
    }
}
