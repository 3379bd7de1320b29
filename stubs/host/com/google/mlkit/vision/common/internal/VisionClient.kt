// Part of the ML Kit stand-in: runs a detector's work on a background thread and hands back a real
// play-services Task, whose listeners run on the main thread as ML Kit's do.
package com.google.mlkit.vision.common.internal

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.util.concurrent.Executors

abstract class VisionClient<T> : Closeable {
    fun process(image: InputImage): Task<T> = Tasks.call(EXECUTOR) { detect(image.upright()) }

    protected abstract fun detect(bitmap: Bitmap): T

    /** Nothing is held between calls, so there is nothing to release. */
    override fun close() {}

    companion object {
        private val EXECUTOR = Executors.newCachedThreadPool { Thread(it, "mlkit-stand-in").apply { isDaemon = true } }

        fun pixels(bitmap: Bitmap): IntArray =
            IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
    }
}
