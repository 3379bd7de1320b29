// Stand-in for ML Kit's Barcode, made from a ZXing result: the value type comes from ZXing's parse
// of the content, and the box from the result points.
package com.google.mlkit.vision.barcode.common

import android.graphics.Rect
import com.google.zxing.Result
import com.google.zxing.client.result.ParsedResultType
import com.google.zxing.client.result.ResultParser

class Barcode(result: Result) {
    val rawValue: String? = result.text
    /**
     * The UTF-8 bytes of the decoded text, whereas ML Kit's rawBytes are the bytes the code itself
     * holds.
     */
    val rawBytes: ByteArray? = result.text?.toByteArray(Charsets.UTF_8)
    val displayValue: String?
    val valueType: Int
    val boundingBox: Rect?

    init {
        val parsed = ResultParser.parseResult(result)
        displayValue = parsed.displayResult
        // Any parse kind missing from TYPES becomes TYPE_TEXT, so this stub never reports
        // TYPE_UNKNOWN or TYPE_DRIVER_LICENSE, which ML Kit can.
        valueType = TYPES[parsed.type] ?: TYPE_TEXT
        val points = result.resultPoints?.filterNotNull().orEmpty()
        boundingBox = if (points.isEmpty()) null else Rect(
            points.minOf { it.x }.toInt(), points.minOf { it.y }.toInt(),
            points.maxOf { it.x }.toInt(), points.maxOf { it.y }.toInt(),
        )
    }

    companion object {
        const val FORMAT_UNKNOWN = -1
        const val FORMAT_ALL_FORMATS = 0
        const val FORMAT_CODE_128 = 1
        const val FORMAT_CODE_39 = 2
        const val FORMAT_CODE_93 = 4
        const val FORMAT_CODABAR = 8
        const val FORMAT_DATA_MATRIX = 16
        const val FORMAT_EAN_13 = 32
        const val FORMAT_EAN_8 = 64
        const val FORMAT_ITF = 128
        const val FORMAT_QR_CODE = 256
        const val FORMAT_UPC_A = 512
        const val FORMAT_UPC_E = 1024
        const val FORMAT_PDF417 = 2048
        const val FORMAT_AZTEC = 4096

        const val TYPE_UNKNOWN = 0
        const val TYPE_CONTACT_INFO = 1
        const val TYPE_EMAIL = 2
        const val TYPE_ISBN = 3
        const val TYPE_PHONE = 4
        const val TYPE_PRODUCT = 5
        const val TYPE_SMS = 6
        const val TYPE_TEXT = 7
        const val TYPE_URL = 8
        const val TYPE_WIFI = 9
        const val TYPE_GEO = 10
        const val TYPE_CALENDAR_EVENT = 11
        const val TYPE_DRIVER_LICENSE = 12

        private val TYPES = mapOf(
            ParsedResultType.ADDRESSBOOK to TYPE_CONTACT_INFO, ParsedResultType.EMAIL_ADDRESS to TYPE_EMAIL,
            ParsedResultType.ISBN to TYPE_ISBN, ParsedResultType.TEL to TYPE_PHONE,
            ParsedResultType.PRODUCT to TYPE_PRODUCT, ParsedResultType.SMS to TYPE_SMS,
            ParsedResultType.TEXT to TYPE_TEXT, ParsedResultType.URI to TYPE_URL,
            ParsedResultType.WIFI to TYPE_WIFI, ParsedResultType.GEO to TYPE_GEO,
            ParsedResultType.CALENDAR to TYPE_CALENDAR_EVENT,
        )
    }
}
