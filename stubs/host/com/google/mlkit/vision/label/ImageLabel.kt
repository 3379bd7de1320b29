// Stand-in for ML Kit's ImageLabel.
package com.google.mlkit.vision.label

class ImageLabel(val text: String, val confidence: Float, val index: Int)
