// Part of the stand-ins: NV21 (YUV 4:2:0, V before U) to ARGB pixels, BT.601 as cameras give it.
package com.google.mlkit.vision.common.internal

object Nv21 {
    fun toArgb(nv21: ByteArray, w: Int, h: Int): IntArray = IntArray(w * h) { i ->
        val row = i / w
        val col = i % w
        val y = (nv21[i].toInt() and 0xff) - 16
        val uv = w * h + (row / 2) * w + (col / 2) * 2
        val v = (nv21[uv].toInt() and 0xff) - 128
        val u = (nv21[uv + 1].toInt() and 0xff) - 128
        val c = 1.164f * y
        val r = (c + 1.596f * v).toInt().coerceIn(0, 255)
        val g = (c - 0.813f * v - 0.391f * u).toInt().coerceIn(0, 255)
        val b = (c + 2.018f * u).toInt().coerceIn(0, 255)
        (0xff shl 24) or (r shl 16) or (g shl 8) or b
    }
}
