/*
 * Stores a crop as fractions of the frame and scales them to pixels; for example, left 0.25 on a
 * 640-wide frame gives 160.
 */
package reader

import android.graphics.RectF
import android.util.SizeF

/** A part of the frame given as fractions (0..1) of its width and height. */
class CropRect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    /** The same part in the pixels of a frame of [size]. */
    fun scaleTo(size: SizeF): RectF =
        RectF(left * size.width, top * size.height, right * size.width, bottom * size.height)

    companion object {
        // Each edge may arrive as any Number, such as Int 0 or Double 0.75; a missing key fails
        // the cast.
        fun fromMap(map: Map<String, Any?>): CropRect = CropRect(
            (map["left"] as Number).toFloat(),
            (map["top"] as Number).toFloat(),
            (map["right"] as Number).toFloat(),
            (map["bottom"] as Number).toFloat(),
        )
    }
}
