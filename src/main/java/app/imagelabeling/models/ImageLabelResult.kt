/*
 * One image label with its index and confidence, tagged IMAGE_LABELING and sent to Dart as a
 * three-key map.
 */
package app.imagelabeling.models

import reader.ScanResult
import types.ReaderFormat

class ImageLabelResult(val index: Int, val label: String, val confidence: Float) : ScanResult() {
    override val resultType = ReaderFormat.IMAGE_LABELING.value

    override fun toMap(): Map<String, Any?> = mapOf("index" to index, "label" to label, "confidence" to confidence)
}
