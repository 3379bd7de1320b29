// Stand-in for ML Kit's default ObjectDetectorOptions.
package com.google.mlkit.vision.objects.defaults

import com.google.mlkit.vision.objects.ObjectDetectorOptionsBase

class ObjectDetectorOptions private constructor(mode: Int, multiple: Boolean) : ObjectDetectorOptionsBase(mode, multiple) {
    class Builder : ObjectDetectorOptionsBase.Builder<Builder>() {
        fun build() = ObjectDetectorOptions(mode, multiple)
    }
}
