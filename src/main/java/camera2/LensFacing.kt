/*
 * Maps integer codes to lens directions: only 1 selects the front lens, anything else the back.
 */
package camera2

enum class LensFacing(val value: Int) {
    LENS_FACING_BACK(0), LENS_FACING_FRONT(1);

    companion object {
        fun fromValue(value: Int): LensFacing = if (value == 1) {
            LENS_FACING_FRONT
        } else {
            LENS_FACING_BACK
        }
    }
}
