// Stand-in for ML Kit's LocalModel: the path of a custom model file. No model runs here.
package com.google.mlkit.common.model

class LocalModel private constructor(val absoluteFilePath: String?) {
    /**
     * Only an absolute file path can be set here, where ML Kit's builder also takes an asset path
     * or a URI.
     */
    class Builder {
        private var path: String? = null
        fun setAbsoluteFilePath(path: String) = apply { this.path = path }
        fun build() = LocalModel(path)
    }
}
