// Stand-in for ML Kit's InputImage (ML Kit's models are Android-native code that cannot load on
// this JVM). It holds the image as an ARGB bitmap with the rotation that makes it upright.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.Image
import android.net.Uri
import com.google.mlkit.vision.common.internal.Nv21
import java.io.IOException

class InputImage private constructor(val bitmapInternal: Bitmap, val rotationDegrees: Int) {
    val width: Int get() = bitmapInternal.width
    val height: Int get() = bitmapInternal.height

    /** The image turned upright (rotationDegrees clockwise), as the detectors see it. */
    fun upright(): Bitmap {
        val turns = Math.floorMod(rotationDegrees / 90, 4)
        if (turns == 0) return bitmapInternal
        val w = width
        val h = height
        val pixels = IntArray(w * h).also { bitmapInternal.getPixels(it, 0, w, 0, 0, w, h) }
        val outW = if (turns == 2) w else h
        val outH = if (turns == 2) h else w
        val turned = IntArray(w * h) { i ->
            val x = i % outW
            val y = i / outW
            when (turns) {
                1 -> pixels[(h - 1 - x) * w + y]
                2 -> pixels[(h - 1 - y) * w + (w - 1 - x)]
                else -> pixels[x * w + (w - 1 - y)]
            }
        }
        return Bitmap.createBitmap(turned, outW, outH, Bitmap.Config.ARGB_8888)
    }

    companion object {
        const val IMAGE_FORMAT_NV21 = 17

        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)

        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: throw IOException("Unable to decode image: $uri")
            // The picture is read as stored, with rotation 0, while ML Kit's fromFilePath turns it
            // by its EXIF orientation.
            return InputImage(bitmap, 0)
        }

        /** NV21 bytes of [width] x [height]; other formats are refused, as ML Kit refuses them. */
        @JvmStatic
        fun fromByteArray(bytes: ByteArray, width: Int, height: Int, rotationDegrees: Int, format: Int): InputImage {
            // ML Kit also accepts IMAGE_FORMAT_YV12, which this stub refuses.
            require(format == IMAGE_FORMAT_NV21) { "Unsupported image format: $format" }
            return InputImage(nv21ToBitmap(bytes, width, height), rotationDegrees)
        }

        /** A YUV_420_888 camera image. */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val w = image.width
            val h = image.height
            val nv21 = ByteArray(w * h * 3 / 2)
            val (yPlane, uPlane, vPlane) = image.planes
            for (row in 0 until h) for (col in 0 until w) {
                nv21[row * w + col] = yPlane.buffer.get(row * yPlane.rowStride + col * yPlane.pixelStride)
            }
            for (row in 0 until h / 2) for (col in 0 until w / 2) {
                val out = w * h + row * w + col * 2
                nv21[out] = vPlane.buffer.get(row * vPlane.rowStride + col * vPlane.pixelStride)
                nv21[out + 1] = uPlane.buffer.get(row * uPlane.rowStride + col * uPlane.pixelStride)
            }
            return InputImage(nv21ToBitmap(nv21, w, h), rotationDegrees)
        }

        private fun nv21ToBitmap(nv21: ByteArray, w: Int, h: Int): Bitmap =
            Bitmap.createBitmap(Nv21.toArgb(nv21, w, h), w, h, Bitmap.Config.ARGB_8888)
    }
}
