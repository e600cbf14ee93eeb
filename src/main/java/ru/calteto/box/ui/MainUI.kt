/*
 * Hosts the app's main screen: a fragment back stack under appRoot, a bottom tab bar, a mini
 * player and a slide-out station list, all kept in step with the shared App.player state through
 * lifecycle-bound observers. initContent builds the views, counts launches and picks a
 * SplashScreenModel whose callback navigates to the alarm, listen or look screen depending on the
 * launch intent's extras. onNewIntent handles the same extras for an activity that is already
 * running. onStart connects a GoogleApiClient, starts PlayerService and, once location permission
 * is held, passes the last known location to the player through the listener objects. onDestroy
 * stops the service and pauses playback.
 */
package ru.calteto.box.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.telephony.PhoneStateListener
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import by.vkatz.katzext.adapters.SimpleRecyclerViewAdapter
import by.vkatz.katzext.adapters.SimpleViewHolder
import by.vkatz.katzext.utils.makeGone
import by.vkatz.katzext.utils.makeVisibleOrGone
import by.vkatz.katzext.utils.postDelayed
import by.vkatz.katzext.widgets.ExtendTextView
import by.vkatz.katzext.widgets.SlideMenuLayout
import by.vkatz.katzilla.FragmentBackStack
import by.vkatz.katzilla.FragmentScreen
import by.vkatz.katzilla.helpers.KatzillaActivity

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.squareup.picasso.Picasso

import kotlinx.android.extensions.LayoutContainer

import ru.calteto.box.R
import ru.calteto.box.App
import ru.calteto.box.PlayerService
import ru.calteto.box.data.ThreadInfo
import ru.calteto.box.ui.dialogs.ListenScreenDialog
import ru.calteto.box.ui.model.AppScreen
import ru.calteto.box.ui.screens.SplashScreen
import ru.calteto.box.ui.screens.SplashScreenModel
import ru.calteto.box.ui.screens.alarm.TriggeredAlarmScreen
import ru.calteto.box.ui.screens.charts.ChartsScreen
import ru.calteto.box.ui.screens.charts.ChartsScreenModel
import ru.calteto.box.ui.screens.listen.ListenScreen
import ru.calteto.box.ui.screens.listen.ListenScreenModel
import ru.calteto.box.ui.screens.look.LookScreen
import ru.calteto.box.ui.screens.more.MoreScreen
import ru.calteto.box.ui.screens.more.SettingsScreen
import ru.calteto.box.ui.screens.news.NewsScreen
import ru.calteto.box.ui.screens.news.NewsScreenModel
import ru.calteto.box.ui.screens.podcasts.PodcastsScreen
import ru.calteto.box.ui.screens.podcasts.PodcastsScreenModel
import ru.calteto.box.ui.screens.programs.ProgramsScreen
import ru.calteto.box.ui.screens.programs.ProgramsScreenModel
import ru.calteto.box.ui.screens.rate.RateScreen
import ru.calteto.box.utils.AlarmHelper
import ru.calteto.box.utils.AppUtils
import ru.calteto.box.utils.checkSelfPermissionCompat
import ru.calteto.box.utils.requestPermissionsCompat
import ru.calteto.box.utils.setHtmlText
import ru.calteto.box.utils.setLockableOnClickListener

/**
 * The Google API connection callbacks only log. The AppScreenParent members expose this activity's
 * views to the screens.
 */
class MainUI : KatzillaActivity(), AppScreen.AppScreenParent, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Action codes are read as an Int from the "action" extra. NONE (0) is the default used when
     * the extra is absent, and it matches no branch.
     */
    companion object {
        const val EXTRA_ALARM = "MainUI.isAlarm"
        const val EXTRA_NOTIFICATION = "MainUI.isFromNotification"
        const val NOTIFICATION_ACTION_KEY = "action"
        const val NOTIFICATION_ACTION_NONE = 0
        const val NOTIFICATION_ACTION_PLAY_AUDIO = 3
        const val NOTIFICATION_ACTION_PLAY_VIDEO = 2
        const val NOTIFICATION_ACTION_URL = 1
        const val NOTIFICATION_ADVERTISING_KEY = "advertising"
        const val NOTIFICATION_VALUE_KEY = "value"

        fun getIntent(context: Context) = Intent(context, MainUI::class.java)

        /**
         * onNewIntent sends an intent with EXTRA_NOTIFICATION set to true back to the listen
         * screen.
         */
        fun getNotificationIntent(context: Context): Intent {
            val intent = getIntent(context)
            intent.putExtra(EXTRA_NOTIFICATION, true)
            return intent
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK lets this intent be started from a context that is not an
         * activity.
         */
        fun getAlarmIntent(context: Context): Intent {
            val intent = getIntent(context)
            intent.putExtra(EXTRA_ALARM, true)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return intent
        }
    }

    /**
     * A side-menu row for one ThreadInfo. Tapping it toggles or switches playback and collapses
     * the side menu.
     */
    class ThreadViewHolder(parent: ViewGroup) : SimpleViewHolder<ThreadInfo>(R.layout.maun_ui_thread_item, parent), LayoutContainer {
        override val containerView: View?
            get() = itemView

        /**
         * The last bound item. bind compares against it to skip rewriting the texts, and the click
         * handler reads the station from it.
         */
        private var data: ThreadInfo? = null

        init {

            // Stations are compared by reference (===). If the row's station is current and
            // playing, the tap pauses it. If it is current but stopped, or it is another station,
            // the tap calls setStation with true and collapses the menu. A tap on an unbound row
            // does nothing.
            containerView!!.findViewById<ConstraintLayout>(R.id.threadsItem).setOnClickListener {
                if (data != null) {
                    if (App.player.currentStation.value === data!!.station) {
                        if (App.player.playerIsPlaying.value!!) {
                            App.player.pause()
                        } else {
                            App.player.setStation(data!!.station, true)
                            App.player.actionCollapseSideMenu(true)
                        }
                    } else {
                        App.player.setStation(data?.station, true)
                        App.player.actionCollapseSideMenu(true)
                    }
                }
            }
        }

        /**
         * The texts are rewritten only when the item differs by equals(). The icons and image are
         * refreshed on every bind because they depend on the player state. For example,
         * notifyDataSetChanged after a play/pause change updates every row's icon while keeping
         * its text.
         */
        override fun bind(data: ThreadInfo) {
            if (this.data != data) {
                this.data = data
                containerView!!.findViewById<TextView>(R.id.threadsItemStation).text = data.station.title
                containerView!!.findViewById<TextView>(R.id.threadsItemImageArtist).setHtmlText(data.playlistItem?.artist ?: "")
                containerView!!.findViewById<ExtendTextView>(R.id.threadsItemImageSong).setHtmlText(data.playlistItem?.song ?: "")

            }
            // Resource 0 clears any background, so a recycled row keeps nothing from before.
            containerView!!.findViewById<ImageView>(R.id.threadsItemImage).setBackgroundResource(0)
            // A blank playerUrl shows the play icon, and any other value shows pause. Only the
            // current station's row shows this active icon; every other row shows the inactive
            // one.
            containerView!!.findViewById<AppCompatImageView>(R.id.threadsItemIconActive).setImageResource(
                    when (App.player.playerUrl.value.isNullOrBlank()) {
                        true -> R.drawable.ic_playback_play
                        else -> R.drawable.ic_playback_pause
                    }
            )
            containerView!!.findViewById<AppCompatImageView>(R.id.threadsItemIconActive).makeVisibleOrGone(App.player.currentStation.value === data.station)
            containerView!!.findViewById<AppCompatImageView>(R.id.threadsItemIconInactive).makeVisibleOrGone(App.player.currentStation.value !== data.station)
            // A missing or empty THREAD_IMAGE_KEY logo shows the placeholder. Otherwise Picasso
            // loads the logo and shows the placeholder while loading.
            val logo = data.station.logos[App.THREAD_IMAGE_KEY]
            when {
                null == logo || logo.isEmpty() -> containerView!!.findViewById<ImageView>(R.id.threadsItemImage).let {
                    // A load still pending for the row's previous station would replace the placeholder.
                    Picasso.get().cancelRequest(it)
                    it.setImageResource(R.drawable.ic_image_placeholder)
                }
                else -> Picasso.get().load(logo).placeholder(R.drawable.ic_image_placeholder).into(containerView!!.findViewById<ImageView>(R.id.threadsItemImage))
            }
        }
    }

    /**
     * Used only for the delayed rate prompt. It is cleared when an alarm arrives and in onDestroy.
     */
    private val rateHandler = Handler()
    /**
     * Lazy, so the Intent is built only after the activity has its context. Later calls reuse the
     * same instance.
     */
    private val service by lazy { Intent(this@MainUI, PlayerService::class.java) }
    /**
     * Assigned in initContent. Every navigation callback, including the delayed ones, reads this
     * field.
     */
    private lateinit var backStack: FragmentBackStack
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Rebuilt in every onStart. onPause disconnects whichever instance is current.
     */
    private lateinit var googleApiClient: GoogleApiClient

    /**
     * Any earlier pending prompt is dropped first, so only one is ever queued. The delay is 300 ×
     * 1000 ms, which is five minutes. If the activity is not resumed when the delay ends, the
     * prompt is skipped and not rescheduled.
     */
    private fun fireRateDialog() {
        rateHandler.removeCallbacksAndMessages(null)
        rateHandler.postDelayed(300 * 1000L) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                backStack.go(
                        RateScreen::class,
                        FragmentScreen.SimpleModel(),
                        null
                )
        }
    }

    /**
     * Every side-menu row is built through this factory.
     */
    private val sideMenuCreate = { parent: ViewGroup ->
        ThreadViewHolder(parent)
    }

    // All side menu items share a single view type
    private val sideMenuType = { _: ThreadInfo ->
        0
    }

    /**
     * The four button listeners are fields so that the play-state observer can swap between the
     * same two instances.
     */
    private val playClickListener = View.OnClickListener {
        App.player.playCurrentStation()
    }

    private val pauseClickListener = View.OnClickListener {
        App.player.pause()
    }

    private val prevClickListener = View.OnClickListener {
        App.player.prevStation(true)
    }

    private val nextClickListener = View.OnClickListener {
        App.player.nextStation()
    }

    /**
     * setContentView must run before the helpers below, because they look up views. On the first
     * launch (launchCount 0), event notifications are turned on before the count is incremented.
     * The alarm extra takes precedence over the rate prompt, so the prompt is scheduled only when
     * no alarm fired. A notification action read afterwards overwrites the alarm's model; for
     * example, alarm plus action 1 ends on the URL model.
     */
    override fun initContent(backStack: FragmentBackStack, savedInstanceState: Bundle?) {
        // Declared here but never registered
        class myPhoneStateChangeListener : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, incomingNumber: String) {
                super.onCallStateChanged(state, incomingNumber)
            }
        }
        setContentView(R.layout.main_ui)
        this.backStack = backStack
        this.initFromBuildConfig()
        this.initContent()
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(this@MainUI)
        // If it stays null, the splash screen gets a default model with no follow-up navigation.
        var model: SplashScreenModel? = null
        if (App.preferences.launchCount == 0) {
            App.preferences.eventNotifications = true
        }
        App.preferences.launchCount = App.preferences.launchCount + 1
        when {
            // If extras are missing, this falls back to false, so a plain launch goes to the rate
            // check.
            intent?.extras?.getBoolean(EXTRA_ALARM, false) ?: false -> {
                AlarmHelper.startAlarm(this)
                model = SplashScreenModel {
                    backStack.go(TriggeredAlarmScreen::class, FragmentScreen.SimpleModel(), null)
                }
            }
            App.preferences.isRateDialogNecessary -> fireRateDialog()
        }
        // Null when there are no extras. NONE or any unknown code leaves the model unchanged.
        val action = intent?.extras?.getInt(NOTIFICATION_ACTION_KEY, NOTIFICATION_ACTION_NONE)
        when (action) {
            // Opens the listen screen first, then opens the notification's URL in a Chrome custom
            // tab if a value is present.
            NOTIFICATION_ACTION_URL -> model = SplashScreenModel {
                backStack.go(ListenScreen::class, ListenScreenModel(), null)
                intent?.extras?.getString(NOTIFICATION_VALUE_KEY)?.let {
                    AppUtils.runChromeTab(this, it)
                }
            }
            NOTIFICATION_ACTION_PLAY_VIDEO -> model = SplashScreenModel {
                backStack.go(LookScreen::class, FragmentScreen.SimpleModel(), null)
            }
            // The station name is matched case-insensitively against the loaded station list. If
            // there is no match, or the data is not loaded yet, the current station plays.
            NOTIFICATION_ACTION_PLAY_AUDIO -> model = SplashScreenModel {
                backStack.go(ListenScreen::class, ListenScreenModel(), null)
                val name = intent.extras?.getString(NOTIFICATION_VALUE_KEY)
                val station = App.data.coreData.data?.stations?.firstOrNull { it.name.equals(name, true) }
                if (station != null) {
                    App.player.setStation(station, true)
                } else {
                    App.player.playCurrentStation()
                }
            }
        }
        // The splash screen is the root of the back stack. The chosen model's callback performs
        // any follow-up navigation.
        backStack.bind(supportFragmentManager, R.id.appRoot, SplashScreen::class, model ?: SplashScreenModel())
    }

    override fun onConnected(bundle: Bundle?) {
        Log.d("onConnected", "onConnected")
    }

    override fun onConnectionSuspended(cause: Int) {
        Log.d("onConnectionSuspended", "onConnectionSuspended")
    }

    override fun onConnectionFailed(result: ConnectionResult) {
        Log.d("onConnectionFailed", "onConnectionFailed")
    }

    /**
     * setIntent makes later reads of `intent` see these extras. Each block is posted to the main
     * looper and runs after this call returns, in posting order, so navigation happens before the
     * action. An alarm cancels the pending rate prompt, restarts the service and shows the
     * triggered-alarm screen. A notification returns to an existing listen screen or pushes a new
     * one. Unlike a cold start, a URL action here opens the tab without navigating to the listen
     * screen.
     */
    override fun onNewIntent(intent: Intent?) {
        setIntent(intent)
        Handler().post {
            if (intent?.extras?.getBoolean(EXTRA_ALARM, false) == true) {
                rateHandler.removeCallbacksAndMessages(null)
                startService(service)
                AlarmHelper.startAlarm(this)
                backStack.go(TriggeredAlarmScreen::class, FragmentScreen.SimpleModel(), null)
            } else if (intent?.extras?.getBoolean(EXTRA_NOTIFICATION, false) == true) {
                backStack.backToOrGo(
                        ListenScreen::class,
                        ListenScreenModel(),
                        null
                )
            }
        }
        Handler().post {
            when (intent?.extras?.getInt(NOTIFICATION_ACTION_KEY, NOTIFICATION_ACTION_NONE)) {
                NOTIFICATION_ACTION_URL -> intent?.extras?.getString(NOTIFICATION_VALUE_KEY)?.let {
                    AppUtils.runChromeTab(this, it)
                }
                NOTIFICATION_ACTION_PLAY_VIDEO -> backStack.backToOrGo(LookScreen::class, FragmentScreen.SimpleModel(), null)
                NOTIFICATION_ACTION_PLAY_AUDIO -> {
                    val name = intent?.extras?.getString(NOTIFICATION_VALUE_KEY)
                    val stations = App.data.coreData.data?.stations
                    // The name match ignores case; with no match the current station plays.
                    val station = stations?.firstOrNull { m -> m.name.equals(name, true) }
                    if (station == null)
                        App.player.playCurrentStation()
                    else
                        App.player.setStation(station, true)
                }
            }
        }
        // This is called after the posts, but the posted blocks still run only after this method
        // returns.
        super.onNewIntent(intent)
    }

    /**
     * These three tabs are hidden. They still receive the shared click listener below.
     */
    private fun initFromBuildConfig() {
        findViewById<LinearLayout>(R.id.appBotBarCharts).makeGone()
        findViewById<LinearLayout>(R.id.appBotBarLook).makeGone()
        findViewById<LinearLayout>(R.id.appBotBarMore).makeGone()
    }

    /**
     * Wires the tab bar, side menu, mini player and player observers. All observers are bound to
     * this activity's lifecycle.
     */
    private fun initContent() {
        val buttons = arrayListOf(
                findViewById<LinearLayout>(R.id.appBotBarListen),
                findViewById<LinearLayout>(R.id.appBotBarLook),
                findViewById<LinearLayout>(R.id.appBotBarNews),
                findViewById<LinearLayout>(R.id.appBotBarPrograms),
                findViewById<LinearLayout>(R.id.appBotBarCharts),
                findViewById<LinearLayout>(R.id.appBotBarMore),
                findViewById<LinearLayout>(R.id.appBotBarPodcasts),
                findViewById<LinearLayout>(R.id.appBotBarSettings)
        )
        // A tap on the already activated tab is ignored. Otherwise only the tapped tab becomes
        // activated, and the back stack returns to that screen or pushes it. For example, tapping
        // News while Listen is active deactivates Listen and shows NewsScreen. No tab starts
        // activated here.
        val tabClickListener = View.OnClickListener { view ->
            if (!view.isActivated) {
                buttons.forEach {
                    it.isActivated = (it.id == view.id)
                }
                when {
                    view == findViewById<LinearLayout>(R.id.appBotBarListen) -> backStack.backToOrGo(ListenScreen::class, ListenScreenModel(), null)
                    view == findViewById<LinearLayout>(R.id.appBotBarLook) -> backStack.backToOrGo(LookScreen::class, FragmentScreen.SimpleModel(), null)
                    view == findViewById<LinearLayout>(R.id.appBotBarNews) -> backStack.backToOrGo(NewsScreen::class, NewsScreenModel(), null)
                    view == findViewById<LinearLayout>(R.id.appBotBarPrograms) -> backStack.backToOrGo(ProgramsScreen::class, ProgramsScreenModel(), null)
                    view == findViewById<LinearLayout>(R.id.appBotBarCharts) -> backStack.backToOrGo(ChartsScreen::class, ChartsScreenModel(), null)
                    view == findViewById<LinearLayout>(R.id.appBotBarMore) -> backStack.backToOrGo(MoreScreen::class, FragmentScreen.SimpleModel(), null)
                    view == findViewById<LinearLayout>(R.id.appBotBarPodcasts) -> backStack.backToOrGo(PodcastsScreen::class, PodcastsScreenModel(), null)
                    view == findViewById<LinearLayout>(R.id.appBotBarSettings) -> backStack.backToOrGo(SettingsScreen::class, FragmentScreen.SimpleModel(), null)
                }
            }
        }
        buttons.forEach {
            it.setOnClickListener(tabClickListener)
        }
        findViewById<ImageButton>(R.id.appSideMenuClose).setOnClickListener {
            findViewById<SlideMenuLayout>(R.id.appSideMenu).collapse(findViewById<RelativeLayout>(R.id.appSlidingMenu))
        }
        // A vertical list that is not reversed.
        findViewById<RecyclerView>(R.id.appSideMenuList).layoutManager = LinearLayoutManager(
                this,
                RecyclerView.VERTICAL,
                false
        )
        // Starts empty. The shortPlaylists observer fills it.
        val adapter = SimpleRecyclerViewAdapter(
                arrayListOf<ThreadInfo>(),
                sideMenuCreate,
                sideMenuType
        )
        App.player.shortPlaylists.observe(this) {
            adapter.setList(App.player.shortPlaylists.data)
        }
        // A full refresh is needed because each row's icons read the player state in bind.
        App.player.playerIsPlaying.observe(this) {
            adapter.notifyDataSetChanged()
        }
        findViewById<RecyclerView>(R.id.appSideMenuList).adapter = adapter
        // false shows the play icon and sets the play listener. true or null shows pause and sets
        // the pause listener.
        App.player.playerIsPlaying.observe(this) {
            findViewById<AppCompatImageButton>(R.id.appMiniPlayerPlay).setImageResource(
                    when (it) {
                        false -> R.drawable.ic_notification_play_24
                        else -> R.drawable.ic_notification_pause_24
                    }
            )
            findViewById<AppCompatImageButton>(R.id.appMiniPlayerPlay).setOnClickListener(
                    when (it) {
                        false -> playClickListener
                        else -> pauseClickListener
                    }
            )
        }
        // Both the media info and the cover trigger the same refresh, which reads both values
        // together.
        App.player.mediaInfo.observe(this) {
            updateMiniPlayer()
        }
        App.player.mediaImage.observe(this) {
            updateMiniPlayer()
        }
        findViewById<AppCompatImageButton>(R.id.appMiniPlayerPrev).setOnClickListener(prevClickListener)
        findViewById<AppCompatImageButton>(R.id.appMiniPlayerNext).setOnClickListener(nextClickListener)
        // Logs an analytics event and opens the listen dialog with an empty tag.
        findViewById<ConstraintLayout>(R.id.appMiniPlayer).setLockableOnClickListener {
            App.analytics.logEvent { it.miniPlayerClicked() }
            ListenScreenDialog().show(supportFragmentManager, "")
        }
        // Only true collapses the menu; false is ignored.
        App.player.sideMenuCollapseAction.observe(this) {
            if (it) {
                findViewById<SlideMenuLayout>(R.id.appSideMenu).collapse(findViewById<RelativeLayout>(R.id.appSlidingMenu))
            }
        }
    }

    /**
     * Request code 0 is the only code that onRequestPermissionsResult acts on.
     */
    private fun requestLocationPermission() {
        when {
            shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) -> requestPermissionsCompat(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 0)
            else -> requestPermissionsCompat(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 0)
        }
    }

    /**
     * Fetches the last location only when the request code is 0, there is exactly one result, it
     * is granted, and fine or coarse location is held. Every other case is ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when {
            requestCode != 0 -> Unit
            grantResults.size != 1 -> Unit
            grantResults[0] != PackageManager.PERMISSION_GRANTED -> Unit
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED -> Unit
            else -> fusedLocationClient.lastLocation.addOnSuccessListener(RequestLocationListener)
        }
    }

    /**
     * onStart builds and connects a new client each time, so disconnecting here keeps at most one
     * connected.
     */
    override fun onPause() {
        super.onPause()
        if (googleApiClient.isConnected) {
            googleApiClient.disconnect()
        }
    }

    /**
     * Reads the current values rather than an observer's payload, so an update from either
     * observer redraws everything consistently. A null bitmap shows the placeholder, and null
     * texts become empty strings.
     */
    private fun updateMiniPlayer() {
        val info = App.player.mediaInfo.data
        val cover = App.player.mediaImage.data
        if (cover.bitmap != null) {
            findViewById<ImageView>(R.id.appMiniPlayerImage).setImageBitmap(cover.bitmap)
        } else {
            findViewById<ImageView>(R.id.appMiniPlayerImage).setImageResource(R.drawable.ic_image_placeholder)
        }
        findViewById<TextView>(R.id.appMiniPlayerStation).text = info.stationTitle ?: ""
        findViewById<ExtendTextView>(R.id.appMiniPlayerArtist).setHtmlText(info.artist ?: "")
        findViewById<ExtendTextView>(R.id.appMiniPlayerSong).setHtmlText(info.song ?: "")
    }

    /**
     * Each of these properties is looked up on every access and is not cached.
     */
    override val botBar: ViewGroup
        get() = findViewById(R.id.appBotBar)
    override val miniPlayer: ViewGroup
        get() = findViewById(R.id.appMiniPlayer)
    override val sideMenu: SlideMenuLayout
        get() = findViewById(R.id.appSideMenu)
    override val sidingMenu: View
        get() = findViewById(R.id.appSlidingMenu)

    /**
     * An exception from super.onStart is printed and startup continues. The foreground flag stays
     * true until onStop. Without fine location, the service starts, and on Android 6.0 (M) or
     * later, where permissions are requested at runtime, permission is requested. With fine
     * location, the permission check is repeated; if neither fine nor coarse is held, the method
     * returns without starting the service. Otherwise it requests the last location and starts the
     * service.
     */
    override fun onStart() {
        try {
            super.onStart()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        App.data.foreground = true
        this.googleApiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build()
        googleApiClient.connect()
        when {
            PackageManager.PERMISSION_GRANTED != checkSelfPermissionCompat(this, Manifest.permission.ACCESS_FINE_LOCATION) -> {
                startService(service)
                when {
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> Unit
                    else -> requestLocationPermission()
                }
            }
            else -> try {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return
                }
                fusedLocationClient.lastLocation.addOnSuccessListener(StartLocationListener)
                startService(service)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * The flag is cleared before super.onStop runs.
     */
    override fun onStop() {
        App.data.foreground = false
        super.onStop()
    }

    /**
     * An expanded side menu takes the first back press. Only when it is collapsed does back reach
     * the default handling.
     */
    override fun onBackPressed() {
        when {
            findViewById<SlideMenuLayout>(R.id.appSideMenu).isExpanded(findViewById<RelativeLayout>(R.id.appSlidingMenu)) -> findViewById<SlideMenuLayout>(R.id.appSideMenu).collapse(findViewById<RelativeLayout>(R.id.appSlidingMenu))
            else -> super.onBackPressed()
        }
    }

    /**
     * Playback is paused after the service is stopped and the pending rate prompt is cancelled.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopService(service)
        rateHandler.removeCallbacksAndMessages(null)
        App.player.pause()
    }

}
