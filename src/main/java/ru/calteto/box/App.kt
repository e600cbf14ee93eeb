/*
 * Holds app-wide constants and one shared Repository whose data, player, preferences and analytics
 * parts are exposed statically. At startup it initialises that repository with the application
 * context, then sets up OneSignal push handling.
 */
package ru.calteto.box

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import com.onesignal.OneSignal
import ru.calteto.box.data.Repository
import ru.calteto.box.utils.OneSignalNotificationHandler

class App : Application() {

    companion object {
        const val ASSET_PREFIX = "file:///android_asset/"
        const val DEFAULT_ALARM = ASSET_PREFIX + "default_alarm.mp3"

        const val HQ_FLAG = "hq"
        const val HQ_PREFIX = "/192"
        const val PLAYLIST_POSTFIX = ".m3u8"

        const val THREAD_IMAGE_KEY = "image128"
        const val THREAD_LOGO_COVER_KEY = "logo_cover"

        const val APP_PREV_PENDING_INTENT_CODE = 0
        const val APP_PLAY_PENDING_INTENT_CODE = 1
        const val APP_PAUSE_PENDING_INTENT_CODE = 2
        const val APP_NEXT_PENDING_INTENT_CODE = 3
        const val APP_CONTENT_PENDING_INTENT_CODE = 4
        const val APP_SNOOZED_ALARM_PENDING_INTENT_CODE = 13

        /**
         * Seven alarm request codes, 5 through 11, lying between the fixed codes 4 and 13 so they
         * never clash with them.
         */
        val APP_ALARM_PENDING_INTENT_CODES_POOL = (5..11).toList().toTypedArray()

        /**
         * The default of 15 lies within the short-update bounds of 5 to 180 below.
         */
        const val APP_DEFAULT_PLAYLIST_UPDATE_TIME = 15L
        const val APP_MIN_SHORT_PLAYLIST_UPDATE_TIME = 5L
        const val APP_MAX_SHORT_PLAYLIST_UPDATE_TIME = 180L
        private val repository = Repository()
        val data = repository.data
        val player = repository.player
        val preferences = repository.preferences
        val analytics = repository.analytics
    }

    override fun onCreate() {
        super.onCreate()
        // The companion has already built the repository and read its parts, so init runs on
        // existing objects.
        repository.init(this)
        // Opened notifications go to the handler, and foreground notifications still show in the
        // system tray.
        OneSignal.startInit(this)
            .setNotificationOpenedHandler(OneSignalNotificationHandler(this))
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs before onCreate, so classes in secondary dex files can load.
        MultiDex.install(this)
    }
}
