// Stand-in for ML Kit's Text result: blocks of lines of elements (words), each with its box and
// corner points. The language is not identified here ("und").
package com.google.mlkit.vision.text

import android.graphics.Point
import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {
    abstract class Part(val text: String, val boundingBox: Rect) {
        /**
         * Always the box's own corners, while ML Kit's can follow slanted text.
         */
        val cornerPoints: Array<Point> = with(boundingBox) {
            arrayOf(Point(left, top), Point(right, top), Point(right, bottom), Point(left, bottom))
        }
        val recognizedLanguage = "und"
    }

    class TextBlock(text: String, boundingBox: Rect, val lines: List<Line>) : Part(text, boundingBox)
    class Line(text: String, boundingBox: Rect, val elements: List<Element>) : Part(text, boundingBox)
    class Element(text: String, boundingBox: Rect) : Part(text, boundingBox)
}
