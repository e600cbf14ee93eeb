/*
 * Sets the news item's image from the url attribute, or empty when that attribute is absent.
 */
package ru.calteto.box.data

import by.vkatz.katzext.utils.XmlParser

class NewsImageAttributesHandler(val news: NewsItem) : (XmlParser.XmlEntity, HashMap<String, String>) -> Unit {

    override fun invoke(entity: XmlParser.XmlEntity, attrs: HashMap<String, String>) {
        news.image = attrs["url"] ?: ""

    }

}
