/*
 * One decoded barcode as sent to Dart: its kind as an integer, raw and display values, bounding
 * box and md5 string, tagged BARCODE_SCAN.
 */
package model

import android.graphics.Rect
import enums.BarcodeType
import image.rectToMap
import reader.ScanResult
import types.ReaderFormat

/**
 * Any of the three value fields may be null and is then sent as null.
 */
class BarcodeResult(
    val type: BarcodeType,
    val rawValue: String?,
    val rawBytes: ByteArray?,
    val displayValue: String?,
    val boundingBox: Rect,
    val md5: String,
) : ScanResult() {
    override val resultType = ReaderFormat.BARCODE_SCAN.value

    override fun toMap(): Map<String, Any?> = mapOf(
        "type" to type.value,
        "rawValue" to rawValue,
        "rawBytes" to rawBytes,
        "displayValue" to displayValue,
        "boundingBox" to boundingBox.rectToMap(),
        "md5" to md5,
    )
}
