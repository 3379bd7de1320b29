// Stand-in for ML Kit's CustomObjectDetectorOptions. The custom model cannot run here, so the
// classification settings have nothing to act on.
package com.google.mlkit.vision.objects.custom

import com.google.mlkit.common.model.LocalModel
import com.google.mlkit.vision.objects.ObjectDetectorOptionsBase

class CustomObjectDetectorOptions private constructor(mode: Int, multiple: Boolean, val localModel: LocalModel) :
    ObjectDetectorOptionsBase(mode, multiple) {
    class Builder(private val localModel: LocalModel) : ObjectDetectorOptionsBase.Builder<Builder>() {
        fun setClassificationConfidenceThreshold(threshold: Float) = this
        fun setMaxPerObjectLabelCount(count: Int) = this
        fun build() = CustomObjectDetectorOptions(mode, multiple, localModel)
    }
}
