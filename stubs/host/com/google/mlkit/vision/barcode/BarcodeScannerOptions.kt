// Stand-in for ML Kit's BarcodeScannerOptions: the formats to look for, as ML Kit's bit flags.
package com.google.mlkit.vision.barcode

class BarcodeScannerOptions private constructor(val barcodeFormats: Int) {
    class Builder {
        private var formats = 0

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            formats = moreFormats.fold(format) { all, f -> all or f }
            return this
        }

        fun build() = BarcodeScannerOptions(formats)
    }
}
