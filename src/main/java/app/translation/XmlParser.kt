/*
 * Scans an XML string once and collects the text of each direct child under an element with the
 * given name, in first-seen order; a repeated child name keeps its last text.
 */
package app.translation

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.StringReader

object XmlParser {

    /**
     * The text of each direct child element of [rootName], by element name.
     */
    @JvmStatic
    @Throws(XmlPullParserException::class)
    fun parse(xml: String, rootName: String): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(xml))
        var depth = 0
        var rootDepth = -1
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    depth++
                    if (rootDepth < 0 && parser.name == rootName) {
                        rootDepth = depth
                    } else if (rootDepth > 0 && depth == rootDepth + 1) {
                        val name = parser.name
                        // nextText leaves the parser on the child's END_TAG
                        result[name] = parser.nextText()
                        // nextText consumed the child's END_TAG, so depth is lowered here: for
                        // <r><a>1</a></r> it reaches 2 at a, returns to 1, then r's END_TAG drops
                        // it to 0.
                        depth--
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (depth == rootDepth) rootDepth = -1
                    depth--
                }
            }
            event = parser.next()
        }
        return result
    }
}
