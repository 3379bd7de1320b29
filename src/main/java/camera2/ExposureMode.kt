/*
 * Converts integer codes to exposure modes, falling back to AUTO for unknown codes.
 */
package camera2

enum class ExposureMode(val value: Int) {
    AUTO(0), MANUAL(1);

    companion object {
        fun fromValue(value: Int): ExposureMode = when (value) {
            0 -> AUTO
            1 -> MANUAL
            else -> AUTO
        }
    }
}
