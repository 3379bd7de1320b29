// Part of the ML Kit stand-in: runs a detector's work on a background thread and hands back a real
// play-services Task, whose listeners run on the main thread as ML Kit's do. Once closed, a client
// refuses further work with a failed Task, as ML Kit's does.
package com.google.mlkit.vision.common.internal

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.util.concurrent.Executors

abstract class VisionClient<T> : Closeable {
    @Volatile private var closed = false

    fun process(image: InputImage): Task<T> =
        if (closed) Tasks.forException(IllegalStateException("The detector is closed")) else Tasks.call(EXECUTOR) { detect(image.upright()) }

    protected abstract fun detect(bitmap: Bitmap): T

    override fun close() {
        closed = true
    }

    companion object {
        private val EXECUTOR = Executors.newCachedThreadPool { Thread(it, "mlkit-stand-in").apply { isDaemon = true } }

        fun pixels(bitmap: Bitmap): IntArray =
            IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
    }
}
