/*
 * Maps the integers 0, 1 and 2 to calibration states, and any other or null value to null.
 */
package app.camera

enum class CalibrationStatus(val value: Int) {
    NAO_CALIBRADO(0),
    APROXIMADO(1),
    CALIBRADO(2);

    companion object {
        fun fromValue(value: Int?): CalibrationStatus? {
            return when (value) {
                2 -> CALIBRADO
                1 -> APROXIMADO
                0 -> NAO_CALIBRADO
                else -> null
            }
        }
    }
}
