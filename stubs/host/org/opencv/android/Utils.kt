// Stand-in for OpenCV's Android-only org.opencv.android.Utils (Debian's OpenCV has no Android
// part): copies an ARGB_8888 bitmap into an 8-bit RGBA Mat and back.
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

object Utils {
    @JvmStatic
    fun bitmapToMat(bmp: Bitmap, mat: Mat) {
        val pixels = IntArray(bmp.width * bmp.height)
        bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val bytes = ByteArray(pixels.size * 4)
        pixels.forEachIndexed { i, p ->
            bytes[i * 4] = (p shr 16).toByte()
            bytes[i * 4 + 1] = (p shr 8).toByte()
            bytes[i * 4 + 2] = p.toByte()
            bytes[i * 4 + 3] = (p ushr 24).toByte()
        }
        mat.create(bmp.height, bmp.width, CvType.CV_8UC4)
        mat.put(0, 0, bytes)
    }

    /** [mat] may have 1, 3 or 4 channels of 8 bits (gray, RGB or RGBA), as OpenCV's own allows. */
    @JvmStatic
    fun matToBitmap(mat: Mat, bmp: Bitmap) {
        val rgba = Mat()
        when (mat.channels()) {
            1 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA)
            3 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA)
            else -> mat.copyTo(rgba)
        }
        val bytes = ByteArray((rgba.total() * 4).toInt())
        rgba.get(0, 0, bytes)
        val pixels = IntArray(bytes.size / 4) { i ->
            val b = { k: Int -> bytes[i * 4 + k].toInt() and 0xff }
            (b(3) shl 24) or (b(0) shl 16) or (b(1) shl 8) or b(2)
        }
        // No check that bmp matches the Mat's size, unlike OpenCV, which throws on a mismatch; a
        // larger bitmap is only partly overwritten here.
        bmp.setPixels(pixels, 0, rgba.cols(), 0, 0, rgba.cols(), rgba.rows())
    }
}
