/*
 * Maps integer codes to aspect ratios; any code other than 0 yields RATIO_16_9.
 */
package camera2

enum class AspectRatio(val value: Int) {
    RATIO_4_3(0), RATIO_16_9(1);

    companion object {
        fun fromValue(value: Int): AspectRatio = when (value) {
            0 -> RATIO_4_3
            else -> RATIO_16_9
        }
    }
}
