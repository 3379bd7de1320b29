/*
 * Wraps the flags list from the options map, using an empty list when the map or key is missing.
 */
package model

/** Barcode format indices chosen on the Dart side (see image.FlagMapper). */
class FlagList(val flags: List<Int>) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun fromMap(map: Map<String, Any>?): FlagList = FlagList(map?.get("flags") as List<Int>? ?: emptyList())
    }
}
