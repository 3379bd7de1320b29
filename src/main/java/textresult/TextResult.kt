/*
 * The whole recognised text plus its blocks, tagged TEXT_RECOGNITION; blocks nest lines, which
 * nest elements.
 */
package textresult

import reader.ScanResult
import types.ReaderFormat

class TextResult : ScanResult() {
    override val resultType = ReaderFormat.TEXT_RECOGNITION.value
    var text: String? = null
    var blocks: List<TextBlockResult> = emptyList()

    override fun toMap(): Map<String, Any?> = mapOf("text" to text, "blocks" to blocks.map { it.toMap() })
}
