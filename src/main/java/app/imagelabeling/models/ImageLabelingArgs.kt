/*
 * Holds the confidence threshold for image labeling, read from the Dart options map.
 */
package app.imagelabeling.models

import reader.ReaderOptions

class ImageLabelingArgs(val confidenceThreshold: Float) : ReaderOptions() {
    /**
     * fromMap expects a Double; a threshold sent as an Int fails the cast.
     */
    companion object {
        /** A missing threshold takes ML Kit's default, 0.5. */
        fun fromMap(map: Map<String, Any>?): ImageLabelingArgs =
            ImageLabelingArgs((map?.get("confidenceThreshold") as Double? ?: 0.5).toFloat())
    }
}
