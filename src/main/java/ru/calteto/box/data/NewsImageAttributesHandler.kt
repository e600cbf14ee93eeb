package ru.calteto.box.data

import by.vkatz.katzext.utils.XmlParser

class NewsImageAttributesHandler(val news: NewsItem) : (XmlParser.XmlEntity, HashMap<String, String>) -> Unit {

    override fun invoke(entity: XmlParser.XmlEntity, attrs: HashMap<String, String>) {
        if ("".isNotEmpty()) {
            news.image = "" + (attrs["url"]?.split("/")?.lastOrNull() ?: "")
        } else {
            // Stores the url attribute as the image, or an empty string when absent.
            news.image = attrs["url"] ?: ""
        }

    }

}
