/*
 * Reads the ribbon detector's custom HSV masks from the Dart options map. Each mask turns an HSV
 * image into a binary Mat of the pixels that fall inside its range.
 */
package mlkit.plugin.models

import cor.Cor
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Scalar
import reader.ReaderOptions

/** Options of the ribbon detector: masks that replace the built-in one of their colour. */
class DetectorArgs(val customMasks: List<CustomMask>) : ReaderOptions() {

    /** Pixels whose HSV values lie within [lower]..[upper] count for [color]. */
    class CustomMask(val color: Cor, private val lower: Scalar, private val upper: Scalar) {
        /**
         * Core.inRange sets a pixel to 255 when all three channels lie within lower..upper
         * inclusive, and to 0 otherwise; the new Mat is the caller's to release.
         */
        fun mask(hsv: Mat): Mat = Mat().also { Core.inRange(hsv, lower, upper, it) }
    }

    companion object {
        /** Each custom mask is {"color": colour code, "lower": [h, s, v], "upper": [h, s, v]}. */
        @Suppress("UNCHECKED_CAST")
        fun fromMap(map: Map<String, Any>?): DetectorArgs {
            // A missing map or key gives no masks; the unchecked cast is only tested element by
            // element as each mask is built.
            val masks = map?.get("customMasks") as List<Map<String, Any>>? ?: emptyList()
            return DetectorArgs(masks.map {
                CustomMask(
                    Cor.fromCodigo(it["color"] as Int),
                    toScalar(it["lower"] as List<Number>),
                    toScalar(it["upper"] as List<Number>),
                )
            })
        }

        /**
         * Takes the first three numbers, so [0, 100, 100] becomes Scalar(0.0, 100.0, 100.0); extra
         * numbers are ignored and fewer than three throw IndexOutOfBoundsException.
         */
        private fun toScalar(hsv: List<Number>) = Scalar(hsv[0].toDouble(), hsv[1].toDouble(), hsv[2].toDouble())
    }
}
