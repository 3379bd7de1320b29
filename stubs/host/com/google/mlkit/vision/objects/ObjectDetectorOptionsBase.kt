// Stand-in for ML Kit's object detector options: the mode and whether several objects are kept.
package com.google.mlkit.vision.objects

abstract class ObjectDetectorOptionsBase(val detectorMode: Int, val multipleObjects: Boolean) {
    abstract class Builder<B : Builder<B>> {
        protected var mode = STREAM_MODE
        protected var multiple = false

        @Suppress("UNCHECKED_CAST")
        fun setDetectorMode(mode: Int): B = apply { this.mode = mode } as B
        @Suppress("UNCHECKED_CAST")
        fun enableMultipleObjects(): B = apply { multiple = true } as B
        /** No classifier can be had here, so objects stay unlabelled. */
        @Suppress("UNCHECKED_CAST")
        fun enableClassification(): B = this as B
    }

    companion object {
        const val STREAM_MODE = 1
        const val SINGLE_IMAGE_MODE = 2
    }
}
