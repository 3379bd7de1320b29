/*
 * Holds one detected object, made up of its tracking id, bounding box, labels and source image
 * size, and flattens it into nested maps for the result sent over the channel.
 */
package ml.model

import android.graphics.Rect
import android.util.Size
import reader.ScanResult
import types.ReaderFormat

class DetectionResult : ScanResult() {
  override val resultType = ReaderFormat.OBJECT_DETECTION.value

  var trackingId: Int? = null

  /**
   * boundingBox must be set before toMap is called, or the lateinit access throws.
   */
  lateinit var boundingBox: Rect

  var labels: List<Label> = ArrayList()

  var imageSize: Size? = null

  override fun toMap(): Map<String, Any?> {
    // A null imageSize becomes a null entry under its key rather than a missing key.
    return hashMapOf(
      "trackingId" to trackingId,
      "labels" to labels.map { it.toMap() },
      "boundingBox" to hashMapOf(
        "left" to boundingBox.left,
        "top" to boundingBox.top,
        "right" to boundingBox.right,
        "bottom" to boundingBox.bottom
      ),
      "imageSize" to (imageSize?.let { hashMapOf("width" to it.width, "height" to it.height) }),
    )
  }

  class Label(private val confidence: Float, private val index: Int, private val text: String) {
    fun toMap(): Map<String, Any?> {
      return hashMapOf("confidence" to confidence, "index" to index, "text" to text)
    }
  }
}
