/*
 * One recognised text block with its lines. Every field is nullable except lines, and boxes and
 * points are converted with the image helpers before being sent.
 */
package textresult

import android.graphics.Point
import android.graphics.Rect
import image.pointToMap
import image.rectToMap

class TextBlockResult {
    var text: String? = null
    var boundingBox: Rect? = null
    var recognizedLanguage: String? = null
    var cornerPoints: List<Point>? = null
    var lines: List<TextLineResult> = emptyList()

    /**
     * A null box or null points stay null, while lines defaults to an empty list, so the map
     * always holds a list under lines.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "text" to text,
        "boundingBox" to boundingBox?.rectToMap(),
        "recognizedLanguage" to recognizedLanguage,
        "cornerPoints" to cornerPoints?.map { it.pointToMap() },
        "lines" to lines.map { it.toMap() },
    )
}
