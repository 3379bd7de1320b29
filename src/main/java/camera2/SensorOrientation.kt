/*
 * Converts integer codes to sensor orientations; 0 and 1 map directly, any other code gives
 * SENSORS.
 */
package camera2

enum class SensorOrientation(val value: Int) {
    PORTRAIT(0), LANDSCAPE(1), SENSORS(2);

    companion object {
        fun fromValue(value: Int): SensorOrientation = when (value) {
            0 -> PORTRAIT
            1 -> LANDSCAPE
            else -> SENSORS
        }
    }
}
