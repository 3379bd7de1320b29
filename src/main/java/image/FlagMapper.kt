package image

import model.FlagList
import com.google.mlkit.vision.barcode.BarcodeScannerOptions

internal object FlagMapper {
    /**
     * A null or empty list yields options built with no flags set.
     */
    fun toFlags(flagList: FlagList?): BarcodeScannerOptions {
        if (flagList != null && flagList.flags.isNotEmpty()) {
            val flags = mutableListOf<Int>()
            // Translate each requested index into the value the options builder expects
            for (flag in flagList.flags) {
                // Indices outside 0..14 add nothing.
                when (flag) {
                    0 -> flags.add(256)
                    1 -> flags.add(-1)
                    2 -> flags.add(0)
                    3 -> flags.add(1)
                    4 -> flags.add(2)
                    5 -> flags.add(4)
                    6 -> flags.add(8)
                    7 -> flags.add(16)
                    8 -> flags.add(32)
                    9 -> flags.add(64)
                    10 -> flags.add(128)
                    11 -> flags.add(512)
                    12 -> flags.add(1024)
                    13 -> flags.add(2048)
                    14 -> flags.add(4096)
                }
            }
            val builder = BarcodeScannerOptions.Builder()
            // At least one index must be in 0..14, or flags is empty and flags[0] throws.
            if (flags.size > 1) {
                // The first value goes as its own argument, and array slot 0 holds 0, e.g. [1, 2,
                // 4] passes 1, then (0, 2, 4).
                builder.setBarcodeFormats(
                    flags[0],
                    *IntArray(flags.size) { idx ->
                        if (idx > 0) flags[idx] else 0
                    }
                ).build()
            } else {
                builder.setBarcodeFormats(flags[0])
            }
            return builder.build()
        } else {
            return BarcodeScannerOptions.Builder().build()
        }
    }
}
