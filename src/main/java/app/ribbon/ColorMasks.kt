package app.ribbon

import org.opencv.core.Scalar
import org.opencv.core.CvType
import cor.Cor as Color
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

object ColorMasks {

    fun bgrToHsv(bgr: Scalar): Scalar {
        // A single value is wrapped in a 1×1 Mat so it can go through the same cvtColor call used
        // on images.
        val bgrMat = Mat(1,1, CvType.CV_8UC3, bgr)
        val hsvMat = Mat()
        Imgproc.cvtColor(bgrMat, hsvMat, Imgproc.COLOR_BGR2HSV)
        return Core.mean(hsvMat)
    }

    /**
     * Adjacent hue ranges share their end values (15, 45, 95, 160), so a pixel on a boundary hue
     * can count for two colors.
     */
    fun colorMask(hsv: Mat, cor: Color): Mat {
        return when (cor) {
            // Red hue sits at both ends of the 0–179 scale, so it needs two ranges: 160–179 and
            // 0–15.
            Color.VERMELHA -> {
                val alto1 = Scalar(160.0, 50.0, 50.0)
                val alto2 = Scalar(179.0, 255.0, 255.0)
                val baixo1 = Scalar(0.0, 50.0, 50.0)
                val baixo2 = Scalar(15.0, 255.0, 255.0)
                val maskA = Mat()
                val maskB = Mat()
                val mask = Mat()
                Core.inRange(hsv, alto1, alto2, maskA)
                Core.inRange(hsv, baixo1, baixo2, maskB)
                Core.bitwise_or(maskA, maskB, mask)
                mask
            }
            Color.VERDE -> {
                val baixo = Scalar(45.0, 30.0, 30.0)
                val alto = Scalar(95.0, 255.0, 255.0)
                val mask = Mat()
                Core.inRange(hsv, baixo, alto, mask)
                mask
            }
            Color.AZUL -> {
                val baixo = Scalar(95.0, 75.0, 50.0)
                val alto = Scalar(160.0, 255.0, 255.0)
                val mask = Mat()
                Core.inRange(hsv, baixo, alto, mask)
                mask
            }
            Color.AMARELA -> {
                val baixo = Scalar(15.0, 50.0, 50.0) // H, S, V mínimos
                val alto = Scalar(45.0, 255.0, 255.0)  // H, S, V máximos
                val mask = Mat()
                Core.inRange(hsv, baixo, alto, mask)
                mask
            }
            // Black and white cover every hue and differ only in V. Pixels with V from 131 to 179
            // and S up to 100 fall in neither mask.
            Color.PRETA -> {
                val baixo = Scalar(0.0, 0.0, 0.0)    // H, S, V mínimos
                val alto = Scalar(179.0, 100.0, 130.0) // H, S, V máximos
                val mask = Mat()
                Core.inRange(hsv, baixo, alto, mask)
                mask
            }
            Color.BRANCA -> {
                val baixo = Scalar(0.0, 0.0, 180.0)  // H, S, V mínimos (V alto para "branco")
                val alto = Scalar(179.0, 100.0, 255.0) // H, S, V máximos
                val mask = Mat()
                Core.inRange(hsv, baixo, alto, mask)
                mask
            }
        }
    }

}
