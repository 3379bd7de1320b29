// Stand-in for ML Kit's FaceLandmark.
package com.google.mlkit.vision.face

import android.graphics.PointF

class FaceLandmark(val landmarkType: Int, val position: PointF)
