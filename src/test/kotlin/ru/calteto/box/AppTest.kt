/*
 * Base for the Robolectric tests. It starts RadioServer once per class, registers Picasso's
 * provider before each test, and launches MainUI with the PlayerService it requests. Afterwards it
 * tears both down and resets the shared player and repository state. Tests poll with waitUntil,
 * which drives the paused main looper in 20 ms steps between checks.
 */
package ru.calteto.box

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.infteh.startrekplayer.StartrekPlayer
import com.squareup.picasso.PicassoProvider
import kotlinx.coroutines.cancelChildren
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import ru.calteto.box.data.MediaInfo
import ru.calteto.box.ui.MainUI
import stubs.radio.RadioServer
import java.time.Duration

/**
 * The host's part for the tests and the start: the radio server stand-in behind the proxy settings, Picasso's
 * provider, MainUI and PlayerService as the system would start them, and a clean player between runs.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Every activity from launch, so stopHost can destroy them.
     */
    private val activities = ArrayList<ActivityController<MainUI>>()
    private var service: ServiceController<PlayerService>? = null

    companion object {
        /**
         * Runs before the application is created, so that its first requests reach the server.
         */
        @JvmStatic
        @BeforeClass
        fun startServer() = RadioServer.start()
    }

    @Before
    fun startHost() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "ru.calteto.box.com.squareup.picasso")
    }

    @After
    fun stopHost() {
        // Activities go first, then the service; idle then runs what their teardown posted before
        // the pending repository coroutines are cancelled.
        activities.forEach { it.pause().stop().destroy() }
        stopService()
        idle()
        App.data.repository.scope.coroutineContext.cancelChildren()
        RadioServer.failing.clear()
        // Puts every observable player field back to an empty or default value, so the next test
        // starts from that state.
        App.player.run {
            currentStation.value = null
            currentRegionStation.value = null
            currentLocation.value = null
            playerUrl.value = null
            playerIsPlaying.value = false
            hq = false
            paused = false
            playRegionStationFromStorage = true
            mediaInfo.data = MediaInfo(null, false, null, null)
            shortPlaylists.data = ArrayList()
        }
    }

    val app: App get() = RuntimeEnvironment.getApplication() as App

    /**
     * Starts MainUI and the PlayerService it asks for, then waits for the config.
     */
    fun launch(intent: Intent = MainUI.getIntent(app)): MainUI {
        val controller = Robolectric.buildActivity(MainUI::class.java, intent).setup()
        activities.add(controller)
        // The shadow application only queues MainUI's start request, so the service is started by
        // hand here.
        startService()
        waitUntil("config") { !App.data.coreData.isLoading }
        return controller.get()
    }

    fun startService(): PlayerService? {
        // nextStartedService pops the queued request; with none queued, the running service (or
        // null) is returned.
        val intent = shadowOf(app).nextStartedService ?: return service?.get()
        // One controller is created and reused, so later requests reach the same service through
        // onStartCommand with start id 1.
        if (service == null) service = Robolectric.buildService(PlayerService::class.java, intent).create()
        return service!!.withIntent(intent).startCommand(0, 1).get()
    }

    /**
     * Loads the config again once the first load has ended, with the given paths failing.
     */
    fun reload(vararg failing: String) {
        waitUntil("the first config") { !App.data.coreData.isLoading }
        // The failures are added only after the first load ends, so only the reload sees them;
        // stopHost clears the list.
        RadioServer.failing.addAll(failing)
        App.data.load()
    }

    fun stopService() {
        service?.destroy()
        service = null
    }

    /**
     * The first view of that class in the tree.
     */
    fun <T : View> View.find(cls: Class<T>): T? = if (cls.isInstance(this)) cls.cast(this)
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(cls) } }

    /**
     * Advances the paused main looper's clock by 20 ms, running every task due in that window.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The Startrek stand-in that the running PlayerService plays through.
     */
    fun player(): StartrekPlayer = ReflectionHelpers.getField(startService(), "player")

    fun waitUntil(what: String, condition: () -> Boolean) {
        // A real-time limit of 10 seconds. The looper is idled before every check, and check
        // throws IllegalStateException naming what was awaited.
        val end = System.currentTimeMillis() + 10000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(10)
        }
    }
}
