/*
 * Maps the camera's orientation setting to the matching ActivityInfo screen-orientation constant;
 * SENSORS lets the device sensor turn the screen.
 */
package helpers

import android.content.pm.ActivityInfo
import camera2.SensorOrientation

object OrientationConverter {
    fun toActivityOrientation(orientation: SensorOrientation): Int = when (orientation) {
        SensorOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        SensorOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        SensorOrientation.SENSORS -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }
}
