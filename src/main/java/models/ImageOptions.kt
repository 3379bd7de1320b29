/*
 * Reads outputPath from the map; a missing key or a null value gives null.
 */
package models

/** Options of finalizarImagem: where the finished image goes (null: over the original). */
class ImageOptions(val outputPath: String?) {
    companion object {
        fun fromMap(map: Map<*, *>): ImageOptions = ImageOptions(map["outputPath"] as String?)
    }
}
