/*
 * Base for screens that show a page chosen from the config; subclasses pass the url selector.
 */
package ru.calteto.box.ui.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import by.vkatz.katzilla.FragmentScreen
import ru.calteto.box.App
import ru.calteto.box.data.CoreData
import ru.calteto.box.ui.model.AppScreen

/**
 * Shows the page at the config's url in a WebView.
 */
abstract class WebPageScreen<M : FragmentScreen.SimpleModel>(private val url: (CoreData) -> String) : AppScreen<M>() {

    /**
     * Setting a WebViewClient keeps link navigation inside this WebView instead of handing it to
     * another app.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, model: M, savedInstanceState: Bundle?): View =
        WebView(inflater.context).apply { webViewClient = WebViewClient() }

    override fun onViewCreated(view: View, model: M, savedInstanceState: Bundle?) {
        super.onViewCreated(view, model, savedInstanceState)
        // The page loads once data arrives and again on every later config notification; null data
        // leaves the view blank.
        App.data.coreData.observe(viewLifecycleOwner) { holder ->
            holder.data?.let { (view as WebView).loadUrl(url(it)) }
        }
    }
}
