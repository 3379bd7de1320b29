/*
 * Holds the state of one camera preview: texture id, preview size, settings, sensor rotation and
 * optional characteristics. toMap flattens it into nested maps of plain values.
 */
package app.camera

import android.util.Size
import model.CameraCharacteristicsInfo

class CameraPreview {
    var textureId: Long = 0L
    var previewSize: Size? = null
    var settings = CameraSettings.defaultSettings()
    var sensorRotationDegrees: Int = 0
    var cameraCharacteristics: CameraCharacteristicsInfo? = null

    /**
     * A missing preview size is reported as zero width and height. Null characteristics stay null
     * under their key.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "textureId" to textureId,
            "textureSize" to mapOf(
                "width" to (previewSize?.width ?: 0.0),
                "height" to (previewSize?.height ?: 0.0)
            ),
            "config" to settings.toMap(),
            "sensorRotationDegrees" to sensorRotationDegrees,
            "cameraCharacteristics" to cameraCharacteristics?.toMap(),
        )
    }
}
