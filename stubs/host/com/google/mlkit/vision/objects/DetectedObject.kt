// Stand-in for ML Kit's DetectedObject. No classifier can be had here, so labels stay empty.
package com.google.mlkit.vision.objects

import android.graphics.Rect

class DetectedObject(val boundingBox: Rect, val trackingId: Int?) {
    val labels: List<Label> = emptyList()

    class Label(val text: String, val confidence: Float, val index: Int)
}
