/*
 * Turns a map describing an image into a Bitmap or an ML Kit InputImage. The map's "type" entry
 * chooses the source: "file" reads the "path" entry, and "bytes" reads a raw byte array. Any other
 * type, or a null map, raises an Exception with the message "Invalid Input Image".
 */
package image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.IOException

internal object ImageLoader {
    fun decodeBitmap(map: Map<String, Any>?): Bitmap {
        map ?: throw Exception("Invalid Input Image")
        return when {
            map["type"] == "file" -> {
                val imagePath = map["path"] as String
                BitmapFactory.decodeFile(imagePath)
            }
            map["type"] == "bytes" -> {
                val bytes  = map["bytes"] as ByteArray
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
            else -> throw Exception("Invalid Input Image")
        }
    }

    @Throws(Exception::class)
    fun toInputImage(map: Map<String, Any>?, context: Context): InputImage {
        // A null map or a missing "type" gives null here, which falls through to the final throw.
        val type = map?.get("type") as String?
        return if (type == "file") {
            try {
                val uri = Uri.fromFile(File(map?.get("path") as String?))
                InputImage.fromFilePath(context, uri)
            } catch (e: IOException) {
                e.printStackTrace()
                throw Exception(e.toString())
            }
        } else if (type == "bytes") {
            // The byte path builds an NV21 image; width and height arrive as Double and are
            // truncated to Int, while rotation must already be an Int.
            val metadata = map?.get("metadata") as Map<String, Any?>?
            InputImage.fromByteArray(
                map?.get("bytes") as ByteArray,
                (metadata!!["width"] as Double).toInt(),
                (metadata["height"] as Double).toInt(),
                metadata["rotation"] as Int,
                InputImage.IMAGE_FORMAT_NV21
            )
        } else {
            throw Exception("Invalid Input Image")
        }
    }
}
