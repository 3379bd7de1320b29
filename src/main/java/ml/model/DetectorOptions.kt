/*
 * Detector settings read from a channel map, with a default for each missing key.
 */
package ml.model

import reader.ReaderOptions

class DetectorOptions(
  val enableClassification: Boolean,
  val enableMultipleObjects: Boolean,
  val detectionMode: Int,
  val model: ModelSource?,
  val confidenceThreshold: Float,
  val maxLabelsPerObject: Int
) : ReaderOptions() {

  companion object {
    /**
     * A null map gives the same values as a map with every key absent: both flags off, mode 0, no
     * model, threshold 0 and 10 labels per object. The threshold arrives as a Double and is
     * narrowed to Float.
     */
    fun fromMap(map: Map<String, Any>?): DetectorOptions =
      if (map != null) DetectorOptions(
        map["enableClassification"] as Boolean? == true,
        map["enableMultipleObjects"] as Boolean? == true,
        map["detectionMode"] as Int? ?: 0,
        ModelSource.fromMap(map["customModel"] as Map<String, Any>?),
        (map["confidenceThreshold"] as Double? ?: 0.0).toFloat(),
        map["maxLabelsPerObject"] as Int? ?: 10
      ) else DetectorOptions(false, false, 0, null, 0F, 10)
  }
}
