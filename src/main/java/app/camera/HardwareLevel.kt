/*
 * Maps the integers 0 to 4 onto hardware levels in both directions.
 */
package app.camera

enum class HardwareLevel(val value: Int) {
    HARDWARE_LEVEL_LIMITED(0),
    HARDWARE_LEVEL_FULL(1),
    HARDWARE_LEVEL_LEGACY(2),
    HARDWARE_LEVEL_3(3),
    HARDWARE_LEVEL_EXTERNAL(4);

    companion object {
        /**
         * Null or any integer outside 0 to 4 returns null, so callers must handle an unknown
         * level.
         */
        fun fromValue(value: Int?): HardwareLevel? {
            return when (value) {
                2 -> HARDWARE_LEVEL_LEGACY;
                0 -> HARDWARE_LEVEL_LIMITED;
                1 -> HARDWARE_LEVEL_FULL;
                3 -> HARDWARE_LEVEL_3;
                4 -> HARDWARE_LEVEL_EXTERNAL;
                else -> null
            }
        }
    }
}
