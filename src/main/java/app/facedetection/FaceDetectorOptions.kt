/*
 * Builds face detector settings from an optional argument map, and any missing key or a null map
 * falls back to fixed defaults. The companion fromMap is how these settings are made.
 */
package app.facedetection

import reader.ReaderOptions

class FaceDetectorOptions(
    val performanceMode: Int,
    val landmarkMode: Int,
    val contourMode: Int,
    val classificationMode: Int,
    val minFaceSize: Float,
    val enableTracking: Int
): ReaderOptions() {
    companion object Builder {
        /**
         * The classificationMode field is read from the key "classification". A present
         * minFaceSize must be a Double, which is then narrowed to Float, and a present integer key
         * must hold an Int, or the cast throws.
         */
        fun fromMap(args: Map<String, Any?>?): FaceDetectorOptions {
            if (args != null) {
                return FaceDetectorOptions(
                    args["performanceMode"] as Int? ?: 1,
                    args["landmarkMode"] as Int? ?: 1,
                    args["contourMode"] as Int? ?: 1,
                    args["classification"] as Int? ?: 1,
                    (args["minFaceSize"] as Double? ?: 0.1).toFloat(),
                    args["enableTracking"] as Int? ?: 0
                )
            } else {
                // A null map gives the same values as an empty map: mode 1 for each mode, minimum
                // face size 0.1, tracking 0.
                return FaceDetectorOptions(
                    1,
                    1,
                    1,
                    1,
                    0.1f,
                    0)
            }
        }
    }
}
