/*
 * News tab: the model fetches the RSS feed named in the config, parses its items off the main
 * thread and publishes them, and the screen shows a spinner, an error view or the list from that
 * state. The request starts when the model is constructed, so it runs once per model rather than
 * once per view.
 */
package ru.calteto.box.ui.screens.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import by.vkatz.katzext.adapters.SimpleRecyclerViewAdapter
import by.vkatz.katzext.utils.XmlParser
import by.vkatz.katzext.utils.makeVisibleOrGone
import by.vkatz.katzilla.FragmentScreen
import com.squareup.picasso.Picasso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.calteto.box.App
import ru.calteto.box.R
import ru.calteto.box.data.NewsContentHandler
import ru.calteto.box.data.NewsImageAttributesHandler
import ru.calteto.box.data.NewsItem
import ru.calteto.box.data.ObservableData
import ru.calteto.box.ui.model.AppScreen
import ru.calteto.box.utils.bodyOrNull
import ru.calteto.box.utils.setHtmlText
import java.io.StringReader

/**
 * The items of the config's RSS feed: loading, then the list, or null when the feed did not load.
 */
class NewsScreenModel : FragmentScreen.SimpleModel() {
    val screenData = ObservableData<List<NewsItem>?>(null, true)

    init {
        App.data.repository.scope.launch {
            // A null config or rssUrl skips the request and ends in the error state.
            val url = App.data.coreDataDeferred.await()?.rssUrl
            val xml = url?.let { App.data.repository.api.getNews(it).bodyOrNull() }
            // Reading the body and parsing both run on IO; any exception there yields null, the
            // error state.
            val news = xml?.let { withContext(Dispatchers.IO) { runCatching { parse(it.string()) }.getOrNull() } }
            screenData.isLoading = false
            screenData.data = news
        }
    }

    fun parse(xml: String): List<NewsItem> {
        val news = ArrayList<NewsItem>()
        // Each item entity appends an empty NewsItem, and its direct child entities fill that last
        // one.
        XmlParser { entity ->
            val item = news.lastOrNull()
            when {
                entity.name == "item" -> news.add(NewsItem("", "", ""))
                // Entities not directly under an item, such as the channel's own title, are
                // skipped, as is anything before the first item; a channel with title Feed and one
                // item titled A gives one NewsItem titled A.
                item == null || entity.parent?.name != "item" -> Unit
                // Missing text stores an empty title.
                entity.name == "title" -> entity.contentHandler = { item.title = it ?: "" }
                entity.name == "description" -> entity.contentHandler = NewsContentHandler(item)
                entity.name == "enclosure" -> entity.attributesHandler = NewsImageAttributesHandler(item)
            }
        }.parse(StringReader(xml))
        return news
    }
}

class NewsScreen : AppScreen<NewsScreenModel>() {

    init {
        appScreenSettings.activeBotBarItemId = R.id.appBotBarNews
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, model: NewsScreenModel, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.news_screen, container, false)

    override fun onViewCreated(view: View, model: NewsScreenModel, savedInstanceState: Bundle?) {
        super.onViewCreated(view, model, savedInstanceState)
        // Rows are keyed by title; an item with no enclosure keeps its empty image and hides the
        // ImageView.
        val adapter = SimpleRecyclerViewAdapter<NewsItem>(ArrayList(), { it.title }, R.layout.news_item, { item ->
            itemView.findViewById<TextView>(R.id.newsItemTitle).setHtmlText(item.title)
            itemView.findViewById<TextView>(R.id.newsItemContent).setHtmlText(item.content)
            val image = itemView.findViewById<ImageView>(R.id.newsItemImage)
            image.makeVisibleOrGone(item.image.isNotEmpty())
            if (item.image.isNotEmpty()) Picasso.get().load(item.image).into(image)
        })
        val list = view.findViewById<RecyclerView>(R.id.newsList)
        list.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        list.adapter = adapter
        model.screenData.observe(viewLifecycleOwner) {
            // Exactly one of spinner, error and list is visible: still loading, finished with
            // null, or finished with a list.
            view.findViewById<View>(R.id.newsLoading).makeVisibleOrGone(it.isLoading)
            view.findViewById<View>(R.id.newsError).makeVisibleOrGone(!it.isLoading && it.data == null)
            list.makeVisibleOrGone(!it.isLoading && it.data != null)
            // A null result leaves the previous rows in the hidden list.
            it.data?.let { news -> adapter.setList(news) }
        }
    }
}
