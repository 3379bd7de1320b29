/*
 * One colour found by the ribbon detector, tagged COR_RIBBON_DETECTION; the colour is sent as its
 * code.
 */
package mlkit.plugin.models

import cor.Cor
import reader.ScanResult
import types.ReaderFormat

/** How much of the scanned area shows [color], from 0 to 1. */
class VisionDataResult(val color: Cor, val confidence: Float) : ScanResult() {
    override val resultType = ReaderFormat.COR_RIBBON_DETECTION.value

    override fun toMap(): Map<String, Any?> = mapOf("color" to color.codigo, "confidence" to confidence)
}
