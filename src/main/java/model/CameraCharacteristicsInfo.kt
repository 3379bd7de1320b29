/*
 * Collects the camera's lens, zoom and hardware figures, each staying null until set, and flattens
 * them for Dart.
 */
package model

import app.camera.CalibrationStatus
import app.camera.HardwareLevel

/** What the bound camera reports of its lens, zoom range and hardware. */
class CameraCharacteristicsInfo {
    var minimumFocusDistance: Float? = null
    var hyperfocalDistance: Float? = null
    var focalLengths: FloatArray? = null
    var hardwareLevel: HardwareLevel? = null
    var minZoom: Float? = null
    var maxZoom: Float? = null
    var calibrationStatus: CalibrationStatus? = null

    /**
     * Unset fields stay null in the map; focalLengths is sent as a List and the two enums as their
     * integer values.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "minimumFocusDistance" to minimumFocusDistance,
        "hyperfocalDistance" to hyperfocalDistance,
        "focalLengths" to focalLengths?.toList(),
        "hardwareLevel" to hardwareLevel?.value,
        "minZoom" to minZoom,
        "maxZoom" to maxZoom,
        "calibrationStatus" to calibrationStatus?.value,
    )
}
