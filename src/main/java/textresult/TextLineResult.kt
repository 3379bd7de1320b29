/*
 * One line of recognised text, sitting between a block and its elements; each element is mapped in
 * turn under elements, and unset fields map to null.
 */
package textresult

import android.graphics.Point
import android.graphics.Rect
import image.pointToMap
import image.rectToMap

class TextLineResult {
    var text: String? = null
    var boundingBox: Rect? = null
    var cornerPoints: List<Point>? = null
    var elements: List<TextElementResult> = emptyList()

    fun toMap(): Map<String, Any?> = mapOf(
        "text" to text,
        "boundingBox" to boundingBox?.rectToMap(),
        "cornerPoints" to cornerPoints?.map { it.pointToMap() },
        "elements" to elements.map { it.toMap() },
    )
}
