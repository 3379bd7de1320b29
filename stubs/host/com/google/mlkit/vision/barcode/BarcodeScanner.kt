// Stand-in for ML Kit's BarcodeScanner: ZXing finds every barcode of the chosen formats.
package com.google.mlkit.vision.barcode

import android.graphics.Bitmap
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.internal.VisionClient
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

class BarcodeScanner(private val options: BarcodeScannerOptions) : VisionClient<MutableList<Barcode>>() {

    override fun detect(bitmap: Bitmap): MutableList<Barcode> {
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels(bitmap))
        val hints = mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.POSSIBLE_FORMATS to formats())
        val reader = GenericMultipleBarcodeReader(MultiFormatReader())
        return try {
            reader.decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints).map { Barcode(it) }.toMutableList()
        } catch (e: NotFoundException) {
            mutableListOf()
        }
    }

    /** ML Kit's flags as ZXing formats; 0 (all formats) or -1 (unknown) ask for every format. */
    private fun formats(): List<BarcodeFormat> {
        val flags = options.barcodeFormats
        if (flags == 0 || flags == -1) return FORMATS.values.toList()
        return FORMATS.filterKeys { flags and it != 0 }.values.toList()
    }

    private companion object {
        val FORMATS = mapOf(
            Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
            Barcode.FORMAT_CODE_93 to BarcodeFormat.CODE_93, Barcode.FORMAT_CODABAR to BarcodeFormat.CODABAR,
            Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX, Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
            Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8, Barcode.FORMAT_ITF to BarcodeFormat.ITF,
            Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE, Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
            Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E, Barcode.FORMAT_PDF417 to BarcodeFormat.PDF_417,
            Barcode.FORMAT_AZTEC to BarcodeFormat.AZTEC,
        )
    }
}
