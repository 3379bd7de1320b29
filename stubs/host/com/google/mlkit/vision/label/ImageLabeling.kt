// Stand-in for ML Kit's image labeling. No labeling model can be had here, so the labeler finds
// no labels: a plain stand-in that lets the project's code run.
package com.google.mlkit.vision.label

import android.graphics.Bitmap
import com.google.mlkit.vision.common.internal.VisionClient
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions

object ImageLabeling {
    @JvmStatic
    fun getClient(options: ImageLabelerOptions) = ImageLabeler()
}

class ImageLabeler : VisionClient<MutableList<ImageLabel>>() {
    /**
     * Always empty, while ML Kit's labeler returns the labels it finds above the threshold.
     */
    override fun detect(bitmap: Bitmap): MutableList<ImageLabel> = mutableListOf()
}
