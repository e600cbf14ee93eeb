// Stand-in for the katzext library (by.vkatz.katzext), which no registry serves: the members this app calls.
package by.vkatz.katzext.utils

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.Reader

/**
 * Walks a document and hands each element to onEntity, which may attach an attributes handler (called at
 * the start tag) and a content handler (called with the element's text at the end tag).
 */
class XmlParser(private val onEntity: (XmlEntity) -> Unit) {

    class XmlEntity(val name: String, val parent: XmlEntity?) {
        var attributesHandler: ((XmlEntity, HashMap<String, String>) -> Unit)? = null
        var contentHandler: ((String?) -> Unit)? = null
        internal val text = StringBuilder()
    }

    fun parse(reader: Reader) {
        val parser = Xml.newPullParser()
        parser.setInput(reader)
        var entity: XmlEntity? = null
        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> {
                    entity = XmlEntity(parser.name, entity)
                    onEntity(entity)
                    val attributes = HashMap<String, String>()
                    for (i in 0 until parser.attributeCount) attributes[parser.getAttributeName(i)] = parser.getAttributeValue(i)
                    entity.attributesHandler?.invoke(entity, attributes)
                }
                XmlPullParser.TEXT, XmlPullParser.CDSECT -> entity?.text?.append(parser.text)
                XmlPullParser.END_TAG -> {
                    entity?.contentHandler?.invoke(entity.text.toString().trim())
                    entity = entity?.parent
                }
                XmlPullParser.END_DOCUMENT -> return
            }
        }
    }
}
