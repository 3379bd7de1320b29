package app.ribbon

import af.g_2
import af.a_2
import mlkit.plugin.color.Color
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

object ColorMasks {

    fun bgrToHsv(bgr: g_2): g_2 {
        // A single value is wrapped in a 1×1 Mat so it can go through the same Imgproc.h call used
        // on images.
        val bgrMat = Mat(1,1, a_2.c, bgr)
        val hsvMat = Mat()
        Imgproc.h(bgrMat, hsvMat, 40)
        return Core.j(hsvMat)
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
                val alto1 = g_2(160.0, 50.0, 50.0)
                val alto2 = g_2(179.0, 255.0, 255.0)
                val baixo1 = g_2(0.0, 50.0, 50.0)
                val baixo2 = g_2(15.0, 255.0, 255.0)
                val maskA = Mat()
                val maskB = Mat()
                val mask = Mat()
                Core.i(hsv, alto1, alto2, maskA)
                Core.i(hsv, baixo1, baixo2, maskB)
                Core.b(maskA, maskB, mask)
                mask
            }
            Color.VERDE -> {
                val baixo = g_2(45.0, 30.0, 30.0)
                val alto = g_2(95.0, 255.0, 255.0)
                val mask = Mat()
                Core.i(hsv, baixo, alto, mask)
                mask
            }
            Color.AZUL -> {
                val baixo = g_2(95.0, 75.0, 50.0)
                val alto = g_2(160.0, 255.0, 255.0)
                val mask = Mat()
                Core.i(hsv, baixo, alto, mask)
                mask
            }
            Color.AMARELA -> {
                val baixo = g_2(15.0, 50.0, 50.0) // H, S, V mínimos
                val alto = g_2(45.0, 255.0, 255.0)  // H, S, V máximos
                val mask = Mat()
                Core.i(hsv, baixo, alto, mask)
                mask
            }
            // Black and white cover every hue and differ only in V. Pixels with V from 131 to 179
            // and S up to 100 fall in neither mask.
            Color.PRETA -> {
                val baixo = g_2(0.0, 0.0, 0.0)    // H, S, V mínimos
                val alto = g_2(179.0, 100.0, 130.0) // H, S, V máximos
                val mask = Mat()
                Core.i(hsv, baixo, alto, mask)
                mask
            }
            Color.BRANCA -> {
                val baixo = g_2(0.0, 0.0, 180.0)  // H, S, V mínimos (V alto para "branco")
                val alto = g_2(179.0, 100.0, 255.0) // H, S, V máximos
                val mask = Mat()
                Core.i(hsv, baixo, alto, mask)
                mask
            }
        }
    }

}
