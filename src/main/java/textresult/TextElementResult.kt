/*
 * The innermost level of recognised text, held by TextLineResult; any field left unset is sent to
 * Dart as null.
 */
package textresult

import android.graphics.Point
import android.graphics.Rect
import image.pointToMap
import image.rectToMap

class TextElementResult {
    var text: String? = null
    var boundingBox: Rect? = null
    var cornerPoints: List<Point>? = null
    var recognizedLanguage: String? = null

    fun toMap(): Map<String, Any?> = mapOf(
        "text" to text,
        "boundingBox" to boundingBox?.rectToMap(),
        "cornerPoints" to cornerPoints?.map { it.pointToMap() },
        "recognizedLanguage" to recognizedLanguage,
    )
}
