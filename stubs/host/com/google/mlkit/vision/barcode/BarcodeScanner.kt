// Stand-in for ML Kit's BarcodeScanner: ZXing finds every barcode of the chosen formats, once each
// (its QR reader for QR codes, as its generic reader gives up on a page with several).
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
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import com.google.zxing.multi.qrcode.QRCodeMultiReader

/**
 * Built directly from its options and answering detect synchronously, where ML Kit's
 * BarcodeScanner is an interface got from BarcodeScanning.getClient, and its process returns a
 * Task.
 */
class BarcodeScanner(private val options: BarcodeScannerOptions) : VisionClient<MutableList<Barcode>>() {

    override fun detect(bitmap: Bitmap): MutableList<Barcode> {
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels(bitmap))))
        val formats = formats()
        val others = formats - BarcodeFormat.QR_CODE
        val found = ArrayList<Result>()
        if (BarcodeFormat.QR_CODE in formats) found += decode { QRCodeMultiReader().decodeMultiple(image, hints(listOf(BarcodeFormat.QR_CODE))) }
        if (others.isNotEmpty()) found += decode { GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(image, hints(others)) }
        // Two identical codes in different places collapse into one Barcode here, where ML Kit
        // reports each code it finds.
        return found.distinctBy { it.barcodeFormat to it.text }.map { Barcode(it) }.toMutableList()
    }

    private fun hints(formats: List<BarcodeFormat>) = mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.POSSIBLE_FORMATS to formats)

    private fun decode(reader: () -> Array<Result>): List<Result> = try {
        reader().toList()
    } catch (e: NotFoundException) {
        emptyList()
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
