/*
 * Extension functions that flatten an Android Point or Rect into a string-keyed map of its integer
 * coordinates.
 */
package image

import android.graphics.Point
import android.graphics.Rect

fun Point.pointToMap() : Map<String, Any> {
    return mapOf<String, Any>(
        "x" to x,
        "y" to y,
    )
}

fun Rect.rectToMap() : Map<String, Any> {
    return mapOf<String, Any>(
        "left" to left,
        "top" to top,
        "right" to right,
        "bottom" to bottom,
    )
}
