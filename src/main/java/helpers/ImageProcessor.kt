/*
 * Re-encodes an image file, either in place or to another path, choosing the format from the
 * target file's extension.
 */
package helpers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import models.ImageOptions
import java.io.File
import java.io.FileOutputStream

object ImageProcessor {
    /**
     * Reads the image at [path] and writes the finished file to the options' outputPath, or back
     * to [path]; a .png target is written as PNG, anything else as JPEG.
     */
    fun finalizeImage(path: String, options: ImageOptions) {
        // decodeFile gives null for a missing or unreadable file, and that null becomes an
        // IllegalArgumentException naming the path.
        val bitmap = BitmapFactory.decodeFile(path) ?: throw IllegalArgumentException("Imagem inválida: $path")
        val target = options.outputPath ?: path
        val format = if (target.endsWith(".png", ignoreCase = true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        // Quality 95 applies to JPEG only, since PNG ignores it; use closes the stream even when
        // compress throws.
        FileOutputStream(File(target)).use { bitmap.compress(format, 95, it) }
    }
}
