/*
 * Runs a stream player as a foreground service. It creates a native-backed StartrekPlayer and
 * watches shared LiveData on App.player to switch, stop or pause streams. It keeps a media-style
 * notification in step with play state, track info and cover images. The player's isPlayingChanged
 * callback drives audio focus, a Wi‑Fi lock and App.player.playerIsPlaying, and that LiveData's
 * observer rebuilds the notification. Notification buttons send intents back to this service with
 * an integer extra, which onStartCommand maps to station controls. Ad (daast) callbacks flip
 * isDaastEnd, which decides whether a new URL stops or only pauses the current stream.
 */
package ru.calteto.box

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.Observer

import com.flurry.android.FlurryAgent
import com.infteh.startrekplayer.StartrekAndroid
import com.infteh.startrekplayer.StartrekNetwork
import com.infteh.startrekplayer.StartrekPlayer
import com.infteh.startrekplayer.StartrekPlayerDelegate
import com.infteh.startrekplayer.StartrekPlayerQuality
import com.infteh.startrekplayer.StartrekPlayerState

import ru.calteto.box.data.DaastCover
import ru.calteto.box.ui.MainUI

/**
 * A LifecycleService, so the LiveData observers registered with observe(this) in onCreate are tied
 * to this service and removed when it is destroyed.
 */
class PlayerService : LifecycleService() {
    companion object {
        private const val LOG_TAG = "PlayerService"
        /**
         * Values for the ACTION extra on notification button intents. onStartCommand reads a
         * missing extra as 0, which matches none of them, so a plain start only refreshes the
         * foreground notification.
         */
        const val ACTION_PAUSE = 1003
        const val ACTION_PLAY = 1002
        const val ACTION_PREV = 1001
        const val ACTION_NEXT = 1004
        /**
         * Extra key, which evaluates to "PlayerService.action".
         */
        const val ACTION = "${LOG_TAG}.action"
        const val NOTIFICATION_CHANNEL = LOG_TAG
        const val NOTIFICATION_ID = 666
        const val PLAYER_DEFAULT_QUALITY = 128000
        const val PLAYER_HIGH_QUALITY = 192000
    }

    /**
     * Granted means focus is held at full volume. Ducking means a transient loss with lowered
     * volume. Waiting means playback was paused by a loss and may resume on regain. Abandoned
     * means focus is not held.
     */
    enum class FocusState { Granted, Ducking, Waiting, Abandoned }//state of audio focus

    private var player: StartrekPlayer? = null
    /**
     * True while no ad is active. It starts true so the first URL stops and loads normally.
     * daastStarted sets it false; ad error, skip or end, or daastEndObserver set it back to true.
     */
    private var isDaastEnd: Boolean = true
    private var mediaSession: MediaSessionCompat? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private lateinit var audioManager: AudioManager
    private var focusState = FocusState.Abandoned
    /**
     * Wall-clock milliseconds of the last focus loss that paused playback, or 0 when none is
     * pending. The listener compares it against a two-minute window before auto-resuming.
     */
    private var focusLossTs = 0L
    private lateinit var appIcon: Bitmap
    private lateinit var contentIntent: PendingIntent
    private lateinit var prevIntent: PendingIntent
    private lateinit var playIntent: PendingIntent
    private lateinit var pauseIntent: PendingIntent
    private lateinit var nextIntent: PendingIntent
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private val intentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    private val noisyAudioStreamReceiver = BecomingNoisyReceiver()

    

    init {
        // Runs at construction, so the native library is loaded before onCreate calls
        // StartrekPlayer.create. The library name carries the preferred ABI suffix.
        System.loadLibrary("StartrekPlayerNative" + StartrekAndroid.PREFERRED_ABI)
    }

    /**
     * First turns Ducking back into Granted at full volume, then asks the system only when focus
     * is not already held. It returns whether focus is now held. For example, from Waiting a
     * granted request moves to Granted and clears focusLossTs, so a later GAIN won't auto-resume.
     * A refused request leaves the state unchanged and returns false.
     */
    private fun requestFocus(): Boolean {
        if (focusState == FocusState.Ducking) {
            focusState = FocusState.Granted
            player?.setDuckVolume(false)
        }
        if (focusState != FocusState.Granted &&
            audioManager.requestAudioFocus(
                audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        ) {
            focusState = FocusState.Granted
            focusLossTs = 0L
        }
        return focusState == FocusState.Granted
    }

    /**
     * Mirrors requestFocus: it undoes ducking, then releases focus only from Granted, and returns
     * true once the state is Abandoned. From Waiting nothing is released and the state stays
     * Waiting, so the listener remains registered and a later GAIN can still resume playback.
     */
    private fun abandonFocus(): Boolean {
        if (focusState == FocusState.Ducking) {
            focusState = FocusState.Granted
            player?.setDuckVolume(false)
        }
        if (focusState == FocusState.Granted &&
            audioManager.abandonAudioFocus(audioFocusChangeListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        ) {
            focusState = FocusState.Abandoned
            focusLossTs = 0L
        }
        return focusState == FocusState.Abandoned
    }

    /**
     * GAIN resumes from Waiting or unducks. CAN_DUCK lowers volume only from Granted. Every other
     * change pauses and records the time. Example: a loss at time t followed by a gain at t+90 s
     * plays again, while a gain at t+150 s leaves the player paused but marks focus Granted.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> if (focusState === FocusState.Waiting) {
                focusState = FocusState.Granted
                if (focusLossTs != 0L) {
                    if (System.currentTimeMillis() - focusLossTs < 120000) { // resume only within 2 minutes of the loss
                        player?.play()
                    }
                    // Cleared whether or not playback resumed, so a repeated GAIN cannot resume
                    // again.
                    focusLossTs = 0
                }
            } else if (focusState === FocusState.Ducking) {
                focusState = FocusState.Granted
                player?.setDuckVolume(false)
            }
            // Ignored unless focus is fully held; while Ducking or Waiting, a second duck request
            // changes nothing.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> if (focusState === FocusState.Granted) {
                focusState = FocusState.Ducking
                player?.setDuckVolume(true)
            }
            else ->
                if (focusState === FocusState.Granted) {
                    // Reached for permanent and transient losses. The pause leads to
                    // isPlayingChanged(false) → abandonFocus, which leaves Waiting untouched, so
                    // the regain path stays armed.
                    focusState = FocusState.Waiting
                    player?.pause()
                    focusLossTs = System.currentTimeMillis()
                } else if (focusState === FocusState.Ducking) {
                    focusState = FocusState.Waiting
                    player?.pause()
                    // Volume is restored after pausing so a later resume plays at full level.
                    player?.setDuckVolume(false)
                    focusLossTs = System.currentTimeMillis()
                }
        }
    }

    /**
     * Order matters here: certificates, the audio session id and network settings are applied
     * before the player is created and used, and the delegate is attached before the URL observer
     * can start any stream.
     */
    override fun onCreate() {
        super.onCreate()
        Log.i(LOG_TAG, "Service created")

        registerReceiver(noisyAudioStreamReceiver, intentFilter)

        appIcon = BitmapFactory.decodeResource(resources, R.drawable.logo)
        mediaSession = MediaSessionCompat(applicationContext, LOG_TAG)

        // Each PendingIntent needs its own request code. These intents differ only in extras, so a
        // shared code would return one merged PendingIntent.
        prevIntent = PendingIntent.getService(applicationContext, App.APP_PREV_PENDING_INTENT_CODE, createServiceIntentWithCode(ACTION_PREV), PendingIntent.FLAG_UPDATE_CURRENT)
        playIntent = PendingIntent.getService(applicationContext, App.APP_PLAY_PENDING_INTENT_CODE, createServiceIntentWithCode(ACTION_PLAY), PendingIntent.FLAG_UPDATE_CURRENT)
        pauseIntent = PendingIntent.getService(applicationContext, App.APP_PAUSE_PENDING_INTENT_CODE, createServiceIntentWithCode(ACTION_PAUSE), PendingIntent.FLAG_UPDATE_CURRENT)
        nextIntent = PendingIntent.getService(applicationContext, App.APP_NEXT_PENDING_INTENT_CODE, createServiceIntentWithCode(ACTION_NEXT), PendingIntent.FLAG_UPDATE_CURRENT)

        // Tapping the notification body opens the UI through this intent.
        contentIntent = PendingIntent.getActivity(
            applicationContext, App.APP_CONTENT_PENDING_INTENT_CODE, MainUI.getNotificationIntent(applicationContext), PendingIntent.FLAG_UPDATE_CURRENT)

        // Notification channels exist only from API 26; the builder still names the channel on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannel()

        // CA certificates go to the network layer before any HTTPS stream is opened.
        StartrekNetwork.setCaCertificates(StartrekAndroid.getSSLCertificates())
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // A fresh system audio session id is handed over before StartrekPlayer.create.
        StartrekAndroid.setAudioSessionId(audioManager.generateAudioSessionId())

        player = StartrekPlayer.create()
        player?.apply {

            // These are static calls on StartrekNetwork, not on this player instance, even though
            // they sit inside apply.
            StartrekNetwork.setNetBuffer(25000)
            StartrekNetwork.setNetPrebuf(8)
            // The referer is the package name followed by ".android".
            StartrekNetwork.setReferer("${applicationContext.packageName}.android")

            setPlayingQuality(StartrekPlayerQuality.AUTO_QUALITY)
            setIsRestarted(true)
            FlurryAgent.setUserId(App.preferences.deviceToken)
            this.setDaastUrl("http://a.adwolf.ru/3145/getCode?pp=bl&ps=cmc&p2=jf&plp=f&pli=b&pop=d&dl=http://www.radio-station.example/")

            // Most callbacks only log. isPlayingChanged and the four daast callbacks are the ones
            // that change service state.
            this.setDelegate(object : StartrekPlayerDelegate {
                override fun ended() {
                    Log.d("ended","ended")
                }

                override fun error(message: String?) {
                    Log.d("error","error: $message")
                }

                override fun streamUrlChanged(url: String?) {
                    Log.d("streamUrlChanged","streamUrlChanged: $url")
                }

                override fun isRestartedChanged(isRestarted: Boolean) {
                    Log.d("isRestartedChanged","isRestartedChanged: $isRestarted")
                }

                override fun isHlsChanged(isHLS: Boolean) {
                    Log.d("isHlsChanged","isHlsChanged: $isHLS")
                }

                override fun isSeekableChanged(isSeekable: Boolean) {
                    Log.d("isSeekableChanged","isSeekableChanged: $isSeekable")
                }

                override fun stateChanged(state: StartrekPlayerState?) {
                    Log.d("stateChanged","stateChanged: ${state?.name}")
                    Log.d("stateChanged","stateChanged: ${state?.ordinal}")
                }

                override fun isPlayingChanged(isPlaying: Boolean) {
                    Log.d("isPlayingChanged","isPlayingChanged: $isPlaying")
                    // Playback may only continue while focus is held. The new state is published
                    // with postValue, which is safe to call off the main thread; the observer then
                    // rebuilds the notification.
                    if(isPlaying) {
                        if(!requestFocus()) {
                            // The early return skips the Wi‑Fi lock and leaves playerIsPlaying
                            // untouched when focus is refused.
                            player?.stop()
                            return
                        }
                        lockWiFi()
                        App.player.playerIsPlaying.postValue(true)
                    }
                    else {
                        // On any stop or pause, the lock is released, focus is given up (kept if
                        // Waiting) and false is published.
                        unlockWiFi()
                        abandonFocus()
                        App.player.playerIsPlaying.postValue(false)
                    }
                }

                override fun isStalledChanged(isStalled: Boolean) {
                    Log.d("isStalledChanged","isStalledChanged: $isStalled")
                }

                override fun isPausedChanged(isPaused: Boolean) {
                    Log.d("isPausedChanged","isPausedChanged: $isPaused")
                }

                override fun isStoppedChanged(isStopped: Boolean) {
                    Log.d("isStoppedChanged","isStoppedChanged: $isStopped")
                }

                override fun lengthChanged(length: Double) {
                    Log.d("lengthChanged","lengthChanged: $length")
                }

                override fun bufferedLengthChanged(bufferedLength: Double) {
                    Log.d("bufferedLengthChanged","bufferedLengthChanged: $bufferedLength")
                }

                override fun startPositionChanged(startPosition: Double) {
                    Log.d("startPositionChanged","startPositionChanged: $startPosition")
                }

                override fun positionChanged(position: Double) {
                    Log.d("positionChanged","positionChanged: $position")
                }

                override fun playbackRateChanged(rate: Double) {
                    Log.d("playbackRateChanged","playbackRateChanged: $rate")
                }

                override fun metaChanged(meta: String?) {
                    Log.d("metaChanged","metaChanged: $meta")
                }

                override fun volumeChanged(volume: Double) {
                    Log.d("volumeChanged","volumeChanged: $volume")
                }

                override fun duckVolumeChanged(volume: Boolean) {
                    Log.d("duckVolumeChanged","duckVolumeChanged: $volume")
                }

                override fun playingBitratesChanged(bitrates: ArrayList<Int>?) {
                    Log.d("playingBitratesChanged","playingBitratesChanged: $bitrates")
                }

                override fun availableBitratesChanged(bitrates: ArrayList<Int>?) {
                    Log.d("availableBitrates","availableBitratesChanged: $bitrates")
                }

                override fun currentBitrateChanged(bitrate: Int) {
                    Log.d("currentBitrateChanged","currentBitrateChanged: $bitrate")
                }

                override fun currentQualityChanged(quality: StartrekPlayerQuality?) {
                    Log.d("currentQualityChanged","currentQualityChanged: $quality")
                }

                override fun playingBitrateChanged(bitrate: Int) {
                    Log.d("playingBitrateChanged","playingBitrateChanged: $bitrate")
                }

                override fun playingQualityChanged(quality: StartrekPlayerQuality?) {
                    Log.d("playingQualityChanged","playingQualityChanged: $quality")
                }

                override fun daastUrlChanged(url: String?) {
                    Log.d("daastUrlChanged","daastUrlChanged: $url")
                }

                override fun daastStarted(meta: String?, url: String?, clickUrl: String?) {
                    Log.d("daastStarted","daastStarted: $meta")
                    // The cover carries the ad image URL and click URL. With isDaastEnd false, a
                    // URL change during the ad pauses instead of stopping.
                    App.player.daastImage.postValue(DaastCover(url, null, clickUrl))
                    isDaastEnd = false
                }

                override fun daastError(message: String?) {
                    Log.d("daastError","daastError: $message")
                    // Error, skip and end all publish an empty cover so the UI drops the ad image.
                    App.player.daastImage.postValue(DaastCover(null, null, null))
                    isDaastEnd = true
                }

                override fun daastSkipped() {
                    Log.d("daastSkipped","daastSkipped")
                    App.player.daastImage.postValue(DaastCover(null, null, null))
                    isDaastEnd = true
                }

                override fun daastEnded() {
                    Log.d("daastEnded","daastEnded")
                    App.player.daastImage.postValue(DaastCover(null, null, null))
                    isDaastEnd = true
                }
            })
        }

        //Player PlayUrl
        App.player.playerUrl.observe(this, Observer { url ->
            player?.let { p ->
                if (isDaastEnd) {
                    // Outside an ad the current stream is stopped. During an ad it is only paused,
                    // so a playlist URL can resume it with play(). Example: an ad is playing and a
                    // playlist URL arrives → pause(), then play() rather than playUrl.
                    if (!p.isStopped)
                        p.stop()
                } else {
                    if (!p.isStopped&&!p.isPaused)
                        p.pause()
                }
                // A null URL only halts playback and loads nothing.
                url?.let {
                    // Order matters: a URL containing the HQ prefix is played directly even if it
                    // also ends with the playlist postfix or starts with the asset prefix.
                    when {
                        it.contains(App.HQ_PREFIX) -> {
                            player?.playUrl(it)
                        }
                        // replace removes every occurrence of the prefix, not just the leading
                        // one.
                        it.startsWith(App.ASSET_PREFIX) -> {
                            player?.playUrl(it.replace(App.ASSET_PREFIX, ""))
                        }
                        // During an ad the new playlist URL is not loaded; the paused player is
                        // resumed instead.
                        it.endsWith(App.PLAYLIST_POSTFIX) -> {
                            if(isDaastEnd)
                                player?.playUrl(it)
                            else
                                player?.play()

                        }
                        else -> player?.playUrl(it)
                    }
                }
            }
        })

        // Play state, track info and image each trigger a full rebuild of the notification.
        App.player.playerIsPlaying.observe(this) {
            updateNotification()
        }

        App.player.mediaInfo.observe(this) {
            updateNotification()
        }

        App.player.mediaImage.observe(this) {
            updateNotification()
        }

        // UI clicks on the ad are forwarded to the player.
        App.player.daastIsClicked.observe(this) {
            player?.daastClick()
        }

        // Lets other code mark the ad finished, so the next URL change stops and loads normally.
        App.player.daastEndObserver.observe(this) {
            isDaastEnd = true
        }
    }

    /**
     * The intent targets this service's own class; only the extra value distinguishes the four
     * button intents.
     */
    @SuppressLint("RestrictedApi")
    private fun createServiceIntentWithCode(code: Int) =
        Intent(applicationContext, javaClass).also {
            it.putExtra(ACTION, code)
        }

    /**
     * Builds the notification from the current media info and image, falling back to the app icon
     * when there is no bitmap and to empty strings for missing artist or song.
     */
    @SuppressLint("RestrictedApi")
    private fun createNotification(): Notification {
        // playerIsPlaying must hold a value before any notification is built.
        val mInfo = App.player.mediaInfo.data
        val mImage = App.player.mediaImage.data

        val builder = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.ic_statusbar_player)
            .setContentTitle(mInfo.artist ?: "")
            .setContentText(mInfo.song ?: "")
            .setSubText(mInfo.stationTitle)
            .setLargeIcon(mImage.bitmap ?: appIcon)
            .addAction(R.drawable.ic_notification_prev_24, getString(R.string.player_notification_prev), prevIntent)
        // The middle action and the small icon follow play state: a pause button while playing, a
        // play button otherwise.
        if (App.player.playerIsPlaying.value!!) {
            builder.addAction(R.drawable.ic_notification_pause_24, getString(R.string.player_notification_pause), pauseIntent)
            builder.setSmallIcon(R.drawable.ic_notification_pause_24)
        } else {
            builder.addAction(R.drawable.ic_notification_play_24, getString(R.string.player_notification_play), playIntent)
            builder.setSmallIcon(R.drawable.ic_notification_play_24)
        }
        // Actions are added as prev, play-or-pause, next, so compact view indices 0, 1 and 2 show
        // all three.
        return builder
            .addAction(R.drawable.ic_notification_next_24, getString(R.string.player_notification_next), nextIntent)
            .setContentIntent(contentIntent)
            .setColorized(true)
            .setStyle(androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession?.sessionToken)
                .setShowActionsInCompactView(0, 1, 2)
            )
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setChannelId(NOTIFICATION_CHANNEL)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Notifying with the same ID as startForeground replaces the foreground notification in place.
     */
    private fun updateNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, createNotification())
    }

    /**
     * Pauses when audio output becomes noisy, such as headphones being unplugged, so sound does
     * not switch to the speaker.
     */
    private inner class BecomingNoisyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                player?.pause()
            }
        }
    }

    /**
     * Handles notification button taps and plain starts alike. A null intent or missing extra
     * selects no action. START_NOT_STICKY keeps the system from recreating the service after it is
     * killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.getIntExtra(ACTION, 0)) {
            ACTION_PREV -> App.player.prevStation(true)
            ACTION_PLAY -> App.player.playCurrentStation()
            ACTION_PAUSE -> App.player.pause()
            ACTION_NEXT -> App.player.nextStation(true)
        }
        // Called on every start command, including button taps, so the service keeps its
        // foreground state with an up-to-date notification.
        startForeground(NOTIFICATION_ID, createNotification())
        return START_NOT_STICKY
    }

    @Suppress("DEPRECATION")
    @SuppressLint("RestrictedApi")
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        // Low importance keeps the media notification silent. Creating a channel that already
        // exists with the same values does nothing, so repeated service creation is harmless.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(NOTIFICATION_CHANNEL,
            getString(R.string.player_notification_channel),
            NotificationManager.IMPORTANCE_LOW
        )
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Releases any held lock first, so at most one lock from this service is held. It then
     * acquires a full Wi‑Fi lock tagged with the package name.
     */
    private fun lockWiFi() {
        unlockWiFi()
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "RadioBox.PlayerService:${applicationContext.packageName}")
        wifiLock!!.acquire()
    }

    /**
     * Only a held lock is released and cleared; a lock that is no longer held stays in the field
     * until lockWiFi replaces it.
     */
    private fun unlockWiFi() {
        wifiLock?.let {
            if (it.isHeld) {
                it.release()
                wifiLock = null
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Matches the registration in onCreate.
        unregisterReceiver(noisyAudioStreamReceiver)

        player?.stop()
        stopSelf()

        mediaSession?.release()
    }
}
