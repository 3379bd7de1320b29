/*
 * Builds ML Kit barcode scanner options from a list of numeric format indices. toFlags turns each
 * index from 0 to 14 into the matching Barcode format constant, then hands the collected constants
 * to the options builder. A null or empty list yields the builder's default options with no
 * formats set.
 */
package image

import model.FlagList
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.common.Barcode

internal object FlagMapper {
    fun toFlags(flagList: FlagList?): BarcodeScannerOptions {
        // A null list and a list with no entries both take the default branch at the end.
        if (flagList != null && flagList.flags.isNotEmpty()) {
            val flags = mutableListOf<Int>()
            // Translate each requested index into the value the options builder expects
            for (flag in flagList.flags) {
                // Indices outside 0..14 match no branch and add nothing, so the collected list can
                // be shorter than the input.
                when (flag) {
                    0 -> flags.add(Barcode.FORMAT_QR_CODE)
                    1 -> flags.add(Barcode.FORMAT_UNKNOWN)
                    2 -> flags.add(Barcode.FORMAT_ALL_FORMATS)
                    3 -> flags.add(Barcode.FORMAT_CODE_128)
                    4 -> flags.add(Barcode.FORMAT_CODE_39)
                    5 -> flags.add(Barcode.FORMAT_CODE_93)
                    6 -> flags.add(Barcode.FORMAT_CODABAR)
                    7 -> flags.add(Barcode.FORMAT_DATA_MATRIX)
                    8 -> flags.add(Barcode.FORMAT_EAN_13)
                    9 -> flags.add(Barcode.FORMAT_EAN_8)
                    10 -> flags.add(Barcode.FORMAT_ITF)
                    11 -> flags.add(Barcode.FORMAT_UPC_A)
                    12 -> flags.add(Barcode.FORMAT_UPC_E)
                    13 -> flags.add(Barcode.FORMAT_PDF417)
                    14 -> flags.add(Barcode.FORMAT_AZTEC)
                }
            }
            val builder = BarcodeScannerOptions.Builder()
            if (flags.size > 1) {
                // setBarcodeFormats takes one required format followed by a vararg, so the first
                // collected constant goes first and an IntArray sized to the whole list is spread
                // after it.
                builder.setBarcodeFormats(
                    flags[0],
                    *IntArray(flags.size) { idx ->
                        if (idx > 0) flags[idx] else 0
                    }
                )
            } else {
                builder.setBarcodeFormats(flags[0])
            }
            return builder.build()
        } else {
            return BarcodeScannerOptions.Builder().build()
        }
    }
}
