/*
 * Converts camera options between typed enums and a map keyed by strings. fromMap reads a map into
 * settings and toMap writes one back using the same key names. defaultSettings supplies the values
 * used when no map is given.
 */
package app.camera

import camera2.AspectRatio
import camera2.ExposureMode
import camera2.FlashMode
import camera2.LensFacing
import camera2.SensorOrientation

class CameraSettings(val flashMode: FlashMode,
                     val exposureMode: ExposureMode,
                     val focusDistance: Float,
                     val lensFacing: LensFacing,
                     val sensorOrientation: SensorOrientation,
                     val aspectRatio: AspectRatio?){

    companion object {
        fun defaultSettings(): CameraSettings {
            return CameraSettings(
                FlashMode.FLASH_AUTO,
                ExposureMode.AUTO,
                0.0f,
                LensFacing.LENS_FACING_BACK,
                SensorOrientation.PORTRAIT,
                AspectRatio.RATIO_4_3)
        }

        /**
         * Each absent enum key falls back to value 0 of that enum's fromValue. focusDistance is
         * read as a Double and narrowed to Float, with 0 when absent. aspectRatio stays null when
         * its key is missing.
         */
        fun fromMap(map: Map<String, Any?>): CameraSettings {
            return CameraSettings(
                FlashMode.fromValue(map["flashMode"] as Int? ?: 0),
                ExposureMode.fromValue(map["focusMode"] as Int? ?: 0),
                (map["focusDistance"] as Double?)?.toFloat() ?: 0.0f,
                LensFacing.fromValue(map["lensFacing"] as Int? ?: 0),
                SensorOrientation.fromValue(map["cameraOrientation"] as Int? ?: 0),
                if (map["aspectRatio"] != null) AspectRatio.fromValue(map["aspectRatio"] as Int) else null
            )
        }
    }

    /**
     * Writes each enum as its integer value. A null aspect ratio is written as a null entry.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "flashMode" to flashMode.value,
            "focusMode" to exposureMode.value,
            "focusDistance" to focusDistance,
            "lensFacing" to lensFacing.value,
            "cameraOrientation" to sensorOrientation.value,
            "aspectRatio" to aspectRatio?.value
        )
    }

}
