/*
 * Podcasts tab: lists the config's podcasts by title and plays a tapped one by its url.
 */
package ru.calteto.box.ui.screens.podcasts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import by.vkatz.katzext.adapters.SimpleRecyclerViewAdapter
import by.vkatz.katzilla.FragmentScreen
import ru.calteto.box.App
import ru.calteto.box.R
import ru.calteto.box.data.Podcast
import ru.calteto.box.ui.model.AppScreen

class PodcastsScreenModel : FragmentScreen.SimpleModel()

/**
 * The config's podcasts by title; a tap plays one.
 */
class PodcastsScreen : AppScreen<PodcastsScreenModel>() {

    init {
        appScreenSettings.activeBotBarItemId = R.id.appBotBarPodcasts
    }

    /**
     * The view is the RecyclerView itself, which onViewCreated casts back.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, model: PodcastsScreenModel, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply { layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false) }

    override fun onViewCreated(view: View, model: PodcastsScreenModel, savedInstanceState: Bundle?) {
        super.onViewCreated(view, model, savedInstanceState)
        // Keyed by url; playlist_item must have a TextView as its root, since the binder casts it.
        val adapter = SimpleRecyclerViewAdapter<Podcast>(ArrayList(), { it.url }, R.layout.playlist_item, { podcast ->
            (itemView as TextView).text = podcast.title
            // Plays the url directly through playerUrl; currentStation stays as it was.
            itemView.setOnClickListener { App.player.play(podcast.url) }
        })
        (view as RecyclerView).adapter = adapter
        // Each config notification replaces the list; nothing shows until data arrives.
        App.data.coreData.observe(viewLifecycleOwner) { holder -> holder.data?.let { adapter.setList(it.podcasts) } }
    }
}
