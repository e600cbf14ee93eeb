/*
 * Builds the app's data, player, preference and analytics modules, which share one main-thread
 * coroutine scope and one Retrofit Api. init must run once before use: it opens the preferences,
 * creates the Api, starts the config load and then the periodic playlist refresh. The config
 * arrives through DataModule.coreDataDeferred, which the player and screens await, and the
 * player's LiveData fields carry station, url and now-playing state to the UI. The top-level
 * station functions are imported under Now aliases so the player's same-named members can launch
 * them instead of calling themselves.
 */
package ru.calteto.box.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import androidx.lifecycle.MutableLiveData
import com.flurry.android.FlurryAgent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.calteto.box.App
import ru.calteto.box.utils.bodyOrNull
import java.net.URL
import java.util.UUID
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import ru.calteto.box.data.playCurrentStation as playCurrentStationNow
import ru.calteto.box.data.playSelectedRegionStation as playSelectedRegionStationNow
import ru.calteto.box.data.prevStation as prevStationNow
import ru.calteto.box.data.setCurrentLocation as setCurrentLocationNow

/**
 * Holds the app's modules. They are built at once; init wires them to the context, the HTTP API and the
 * background loads.
 */
class Repository {
    val data = DataModule(this)
    /**
     * Built before scope is assigned; its init only registers a lambda that reads scope later. Its
     * observeForever call means the Repository must be constructed on the main thread.
     */
    val player = PlayerModule(this)
    val preferences = PreferencesModule(this)
    val analytics = AnalyticsModule(this)
    /**
     * SupervisorJob keeps one failing launch from cancelling the others; Main.immediate runs
     * launched code at once when already on the main thread, up to its first suspension.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    lateinit var api: Api

    fun init(context: Context) {
        preferences.prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
        // Retrofit requires a base url, but every Api method takes a full @Url, which replaces it.
        api = Retrofit.Builder()
            .baseUrl("http://localhost/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(Api::class.java)
        // load must come before startPlaylistUpdates: the update loop awaits coreDataDeferred,
        // which load assigns, and reading that lateinit earlier throws.
        data.load()
        player.startPlaylistUpdates()
    }

    class DataModule(val repository: Repository) {
        /**
         * Starts with null data and isLoading false; load flips isLoading without notifying.
         */
        val coreData = ObservableData<CoreData?>(null)
        lateinit var coreDataDeferred: Deferred<CoreData?>
        var foreground = false

        fun load() {
            // Set before async so an observer attaching now reads the holder as loading.
            coreData.isLoading = true
            // The Deferred keeps its result, so every later await gets the same config without a
            // new request.
            coreDataDeferred = repository.scope.async {
                fetchCoreData().also {
                    // isLoading is cleared before data is set, because the data setter is what
                    // notifies and observers read both from the same holder.
                    coreData.isLoading = false
                    coreData.data = it
                    // The default station is current until the user picks another.
                    if (repository.player.currentStation.value == null) repository.player.setStation(it?.stations?.firstOrNull { s -> s.default })
                }
            }
        }

        /**
         * The HQ stream when asked for and present, else the default stream, else the first one.
         */
        fun getAudioUrl(station: Station, hq: Boolean): String? =
            (station.streams.firstOrNull { hq && it.type == App.HQ_FLAG }
                ?: station.streams.firstOrNull { it.default }
                ?: station.streams.firstOrNull())?.url
    }

    /**
     * Holds playback state as LiveData; writes through value need the main thread, while play and
     * pause post and can be called from any thread.
     */
    class PlayerModule(val repository: Repository) {
        var paused = false
        /**
         * Read by setStation and the HQ toggle to pick the stream through getAudioUrl.
         */
        var hq = false
        var playRegionStationFromStorage = true
        /**
         * Setting it, even to the same station, triggers an extra updatePlaylists through the
         * observer in init.
         */
        val currentStation = MutableLiveData<Station?>()
        val currentRegionStation = MutableLiveData<Station?>()
        val currentLocation = MutableLiveData<Location>()
        /**
         * The url PlayerService plays; null means stopped.
         */
        val playerUrl = MutableLiveData<String?>()
        val playerIsPlaying = MutableLiveData(false)
        val daastEndObserver = MutableLiveData<Boolean>()
        val daastImage = MutableLiveData<DaastCover>()
        val daastIsClicked = MutableLiveData<Boolean>()
        val sideMenuCollapseAction = MutableLiveData<Boolean>()
        /**
         * Starts with all fields null, so the first track found always counts as changed and
         * fetches a cover.
         */
        val mediaInfo = ObservableData(MediaInfo(null, false, null, null))
        val mediaImage = ObservableData(MediaCover(null))
        val shortPlaylists = ObservableData<List<ThreadInfo>>(ArrayList())
        /**
         * The running refresh loop, kept so a new start cancels the old one.
         */
        private var updates: Job? = null

        init {
            // observeForever is never removed, so this stays active as long as the Repository.
            currentStation.observeForever { repository.scope.launch { updatePlaylists() } }
        }

        /**
         * postValue delivers on a later main-thread pass, and of several quick posts only the last
         * reaches observers.
         */
        fun play(url: String?) = playerUrl.postValue(url)

        fun pause() {
            // nextStation clears this flag again.
            paused = true
            playerUrl.postValue(null)
        }

        fun setStation(station: Station?, forcePlay: Boolean = false) {
            // Plain assignment, so callers must be on the main thread, as this scope's coroutines
            // are.
            currentStation.value = station
            // Without forcePlay only the current station changes; the url follows the hq flag, and
            // a station with no streams posts null.
            if (forcePlay && station != null) play(repository.data.getAudioUrl(station, hq))
        }

        fun play(station: Station) {
            // The playback is launched and the title is saved as regionStation without waiting for
            // it.
            playSelectedRegionStation(station)
            repository.preferences.regionStation = station.title
        }

        fun actionCollapseSideMenu(value: Boolean) = sideMenuCollapseAction.postValue(value)

        fun playCurrentStation() {
            // Launched on the scope so UI callers need not suspend; the alias calls the top-level
            // function, not this member.
            repository.scope.launch { playCurrentStationNow() }
        }

        fun prevStation(forcePlay: Boolean) {
            repository.scope.launch { prevStationNow(forcePlay) }
        }

        fun setCurrentLocation(location: Location) {
            repository.scope.launch { setCurrentLocationNow(location) }
        }

        fun playSelectedRegionStation(station: Station?) {
            repository.scope.launch { playSelectedRegionStationNow(station) }
        }

        fun nextStation(forcePlay: Boolean = true) {
            paused = false
            repository.scope.launch {
                // Waits for the config; a failed load or no current station ends the call with
                // nothing changed.
                val stations = repository.data.coreDataDeferred.await()?.stations ?: return@launch
                val station = currentStation.value ?: return@launch
                // indexOf gives -1 for a station not in the list, so the first is chosen; with
                // three stations, index 2 wraps to 0.
                var index = stations.indexOf(station) + 1
                if (index >= stations.size) index = 0
                setStation(stations[index], forcePlay)
                daastEndObserver.postValue(false)
            }
        }

        fun startPlaylistUpdates() {
            updates?.cancel()
            updates = repository.scope.launch {
                // Runs until cancelled here or with the scope; the first round starts at once.
                while (true) {
                    updatePlaylists()
                    // The constant is in seconds: 30 would become 30000 ms.
                    delay(App.APP_DEFAULT_PLAYLIST_UPDATE_TIME * 1000)
                }
            }
        }

        /**
         * Refreshes every station's current track and, for the current station, the media info and,
         * when the track changed, its cover.
         */
        private suspend fun updatePlaylists() {
            val stations = repository.data.coreDataDeferred.await()?.stations ?: return
            // One request per station, one after another; a failed one leaves that station's item
            // null.
            val threads = stations.map { ThreadInfo(it, currentTrack(it), System.currentTimeMillis()) }
            // Published before the current-station check, so the short list updates even with
            // nothing selected.
            shortPlaylists.data = threads
            val station = currentStation.value ?: return
            // A region station that is not in the list yet needs its own request.
            val thread = threads.firstOrNull { it.station === station }
            val item = if (thread != null) thread.playlistItem else currentTrack(station)
            val old = mediaInfo.data
            // Replaced every round, so mediaInfo observers fire each interval even when the track
            // is the same.
            mediaInfo.data = MediaInfo(station.title, station.streams.any { it.type == App.HQ_FLAG }, item?.artist, item?.song)
            // If the old info says A / B and the new item is A / C, a cover is looked up; a null
            // item keeps the last cover.
            if (item != null && (old.artist != item.artist || old.song != item.song)) {
                // The cache is tried first; otherwise fetchCoverUrl gets the search url and the
                // item.
                val cover = ITunesApiHelper.getFromCache(item.artist, item.song)
                    ?: repository.data.fetchCoverUrl(ITunesApiHelper.searchUrl(item), item)
                // A missing url or a failed download gives a null bitmap.
                mediaImage.data = MediaCover(cover?.let { loadBitmap(it) })
            }
        }

        /**
         * The first entry of the station's short playlist, or null when the list is empty or
         * bodyOrNull gives null.
         */
        private suspend fun currentTrack(station: Station) =
            repository.api.getPlaylist(station.shortPlaylistUrl).bodyOrNull()?.firstOrNull()

        private suspend fun loadBitmap(url: String) = withContext(Dispatchers.IO) {
            // openStream blocks, hence the IO dispatcher; any exception yields null, and so does a
            // stream BitmapFactory cannot decode.
            runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
        }
    }

    class PreferencesModule(val repository: Repository) {
        /**
         * Assigned by Repository.init; any preference read or write before that throws.
         */
        lateinit var prefs: SharedPreferences

        /**
         * Generated and stored on the first read; every later read returns the stored value.
         */
        val deviceToken: String
            get() = prefs.getString("deviceToken", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("deviceToken", it).apply() }
        /**
         * Each delegated property is stored under its own name, so launchCount lives under
         * "launchCount".
         */
        var launchCount by Preference(0)
        var eventNotifications by Preference(false)
        var isRateDialogNecessary by Preference(true)
        var alarmEnabled by Preference(false)
        /**
         * Minutes of the day.
         */
        var alarmTime by Preference(0L)
        /**
         * Bit mask of ALARM_DAY_KEYS.
         */
        var alarmDays by Preference(0L)
        var alarmStation by Preference("")
        var autoPlay by Preference(false)
        var regionStation by Preference("")

        /**
         * The default's type also picks the type written: 0 stores an Int, 0L a Long, "" a String.
         */
        private class Preference<T>(private val default: T) : ReadWriteProperty<PreferencesModule, T> {
            // getValue looks the name up in prefs.all and falls back to the default when the key
            // is absent.
            @Suppress("UNCHECKED_CAST")
            override fun getValue(thisRef: PreferencesModule, property: KProperty<*>): T =
                (thisRef.prefs.all[property.name] ?: default) as T

            override fun setValue(thisRef: PreferencesModule, property: KProperty<*>, value: T) {
                // apply writes to disk asynchronously, but the in-memory prefs see the new value
                // at once.
                thisRef.prefs.edit().apply {
                    when (value) {
                        is Boolean -> putBoolean(property.name, value)
                        is Int -> putInt(property.name, value)
                        is Long -> putLong(property.name, value)
                        else -> putString(property.name, value as String)
                    }
                }.apply()
            }
        }
    }

    /**
     * logEvent passes this module to the block, so logEvent { it.miniPlayerClicked() } logs
     * "mini_player_clicked".
     */
    class AnalyticsModule(val repository: Repository) {
        /**
         * Logs the event name the block returns; a block that returns no String logs nothing.
         */
        fun logEvent(block: (AnalyticsModule) -> Any?) {
            (block(this) as? String)?.let { FlurryAgent.logEvent(it) }
        }

        fun miniPlayerClicked() = "mini_player_clicked"
    }
}
