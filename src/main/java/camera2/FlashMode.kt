/*
 * Converts integer codes to flash modes; 0 to 2 map directly, and every other code, including
 * negatives, yields TORCH.
 */
package camera2

enum class FlashMode(val value: Int) {
    FLASH_AUTO(0), FLASH_OFF(1), FLASH_ON(2), TORCH(3);

    companion object {
        fun fromValue(value: Int): FlashMode = when (value) {
            0 -> FLASH_AUTO
            1 -> FLASH_OFF
            2 -> FLASH_ON
            else -> TORCH
        }
    }
}
