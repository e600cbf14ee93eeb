/*
 * Binds the Listen layout to the player: cover, artist and song, play state, HQ toggle, Daast
 * image and the full playlist of the current station. init must be called once per created view,
 * and every observer is tied to the owner it is given. Controls act through App.player, whose
 * LiveData changes then flow back into these views.
 */
package ru.calteto.box.ui.screens.listen

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import by.vkatz.katzext.adapters.SimpleRecyclerViewAdapter
import by.vkatz.katzext.utils.makeVisibleOrGone
import com.squareup.picasso.Picasso
import kotlinx.coroutines.launch
import ru.calteto.box.App
import ru.calteto.box.R
import ru.calteto.box.data.PlaylistItem
import ru.calteto.box.ui.screens.alarm.StationSelectionGridDialog
import ru.calteto.box.utils.bodyOrNull
import ru.calteto.box.utils.setHtmlText

/**
 * The player part of listen_screen, shared by ListenScreen and ListenScreenDialog.
 */
class ListenScreenContent {
    /**
     * Keyed by the item itself, so equal artist and song count as the same row; the adapter
     * outlives any one view.
     */
    private val playlist = SimpleRecyclerViewAdapter<PlaylistItem>(ArrayList(), { it }, R.layout.playlist_item, {
        (itemView as TextView).setHtmlText("${it.artist} — ${it.song}")
    })

    fun init(view: View, model: ListenScreenModel, owner: LifecycleOwner, fragmentManager: FragmentManager) {
        val cover = view.findViewById<ImageView>(R.id.listenCover)
        val play = view.findViewById<ImageButton>(R.id.listenPlay)
        val hq = view.findViewById<ToggleButton>(R.id.listenHq)
        val daast = view.findViewById<ImageView>(R.id.listenDaast)
        view.findViewById<RecyclerView>(R.id.listenPlaylist).apply {
            layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)
            adapter = playlist
        }
        // Also fires on attach when a station is already set, loading its playlist.
        App.player.currentStation.observe(owner) { makeReloadPlayList() }
        App.player.mediaImage.observe(owner) {
            val bitmap = it.data.bitmap
            // A null bitmap, from a missing cover or a failed download, shows the placeholder.
            if (bitmap != null) cover.setImageBitmap(bitmap) else cover.setImageResource(R.drawable.ic_image_placeholder)
        }
        App.player.mediaInfo.observe(owner) {
            view.findViewById<TextView>(R.id.listenArtist).setHtmlText(it.data.artist ?: "")
            view.findViewById<TextView>(R.id.listenSong).setHtmlText(it.data.song ?: "")
            hq.makeVisibleOrGone(it.data.hasHq)
            // The toggle shows the player's hq flag and is hidden when the station has no HQ
            // stream.
            hq.isChecked = App.player.hq
        }
        App.player.playerIsPlaying.observe(owner) { playing ->
            play.setImageResource(if (playing) R.drawable.ic_playback_pause else R.drawable.ic_playback_play)
            // The listener is replaced on each state change, so a tap pauses while playing and
            // otherwise plays the current station.
            play.setOnClickListener { if (playing) App.player.pause() else App.player.playCurrentStation() }
        }
        view.findViewById<View>(R.id.listenPrev).setOnClickListener { App.player.prevStation(true) }
        // Prev and next both switch and start playback.
        view.findViewById<View>(R.id.listenNext).setOnClickListener { App.player.nextStation(true) }
        hq.setOnClickListener {
            App.player.hq = hq.isChecked
            // Reselects the current station with forcePlay so getAudioUrl picks the stream for the
            // new flag.
            App.player.setStation(App.player.currentStation.value, true)
        }
        App.player.daastImage.observe(owner) {
            daast.makeVisibleOrGone(it.url != null)
            if (it.url != null) Picasso.get().load(it.url).into(daast)
        }
        // Only posts the click; handling it is up to daastIsClicked's observers.
        daast.setOnClickListener { App.player.daastIsClicked.postValue(true) }
    }

    /**
     * Loads the current station's playlist into the list.
     */
    fun makeReloadPlayList() {
        val station = App.player.currentStation.value ?: return
        App.data.repository.scope.launch {
            // Uses playlistUrl, the full list, not the short one the updates poll; a failed
            // request keeps the old rows.
            App.data.repository.api.getPlaylist(station.playlistUrl).bodyOrNull()?.let { playlist.setList(it) }
        }
    }

    fun showStationSelectionDialog(context: Context) {
        // The picked station becomes current and plays.
        StationSelectionGridDialog.show(context) { App.player.setStation(it, true) }
    }
}
