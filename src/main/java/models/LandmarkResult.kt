/*
 * A landmark's type code and position, mapped for Dart.
 */
package models

class LandmarkResult(val type: Int, val x: Float, val y: Float) {
    fun toMap(): Map<String, Any> = mapOf("type" to type, "x" to x, "y" to y)
}
