/*
 * Callback that stores received content on a news item, storing null as empty.
 */
package ru.calteto.box.data

import android.util.Log

class NewsContentHandler(private val news: NewsItem) : (String?) -> Unit {

    override fun invoke(content: String?) {
        Log.d("CONTENT", content ?: "")
        news.content = content ?: ""
    }

}
