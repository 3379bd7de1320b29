// Stand-in for ML Kit's CustomObjectDetectorOptions. The custom model cannot run here, so it only
// carries what the builder is given.
package com.google.mlkit.vision.objects.custom

import com.google.mlkit.common.model.LocalModel
import com.google.mlkit.vision.objects.ObjectDetectorOptionsBase

class CustomObjectDetectorOptions private constructor(mode: Int, multiple: Boolean, val localModel: LocalModel) :
    ObjectDetectorOptionsBase(mode, multiple) {
    class Builder(private val localModel: LocalModel) : ObjectDetectorOptionsBase.Builder<Builder>() {
        private var threshold = 0f
        private var maxLabels = 10
        fun setClassificationConfidenceThreshold(threshold: Float) = apply { this.threshold = threshold }
        fun setMaxPerObjectLabelCount(count: Int) = apply { maxLabels = count }
        fun build() = CustomObjectDetectorOptions(mode, multiple, localModel)
    }
}
