/*
 * Scores how much of a whole image falls inside each color's HSV range, after blurring, eroding
 * and gamma-brightening it. Both scan overloads turn the input into a Bitmap and feed the same
 * pipeline: preprocess, an RGB-to-HSV conversion, then scanColors, which yields one
 * VisionDataResult per Cor value. The suspend path returns the list and also saves the
 * preprocessed image; the listener path hands the list or any exception to the ResultListener.
 */
package app.ribbon

import org.opencv.core.Point
import org.opencv.core.Size
import android.content.Context
import android.graphics.Bitmap
import reader.Reader
import reader.ReaderCallback
import reader.ResultListener
import reader.ScanInput
import reader.ScanResult
import types.InputType
import types.ReaderFormat
import image.ImageLoader
import kotlin.math.pow
import mlkit.plugin.models.VisionDataResult
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

open class ColorRibbonDetector(
    private val context: Context
): Reader {

    override var callback: ReaderCallback? = null
    override var cropRect: reader.CropRect? = null
    override val type: ReaderFormat = ReaderFormat.COR_RIBBON_DETECTION

    override suspend fun scan(image: ScanInput): ArrayList<ScanResult> {
        val bitmap = when (image.type) {
            InputType.BITMAP -> image.data as Bitmap
            InputType.MAP_IMAGE_DATA -> ImageLoader.decodeBitmap(image.data as Map<String, Any>)
            else -> throw IllegalArgumentException("Tipo de imagem não suportado")
        }
        return detectBitmap(bitmap)
    }

    override fun scan(image: ScanInput, listener: ResultListener) {
        val bitmap = when (image.type) {
            InputType.BITMAP -> image.data as Bitmap
            InputType.MAP_IMAGE_DATA -> ImageLoader.decodeBitmap(image.data as Map<String, Any>)
            else -> throw IllegalArgumentException("Tipo de imagem não suportado")
        }
        // An unsupported input type throws from scan itself, so that error never reaches
        // listener.onError.
        runDetection(bitmap, listener)
    }

    protected open fun runDetection(bitmap: Bitmap, listener: ResultListener) {
        try {
            val hsv = preprocess(bitmap, 0.8)
            val hsvAdaptativa = Mat()
            // Despite its name, hsv holds the gamma-corrected RGBA image from preprocess; this
            // call is what produces HSV data.
            Imgproc.cvtColor(hsv, hsvAdaptativa, Imgproc.COLOR_RGB2HSV)
            val resultado = scanColors(hsvAdaptativa)
            listener.onResult(resultado.toCollection(ArrayList()))
        } catch (e: Exception) {
            listener.onError(e)
        }
    }

    protected open suspend fun detectBitmap(bitmap: Bitmap): ArrayList<ScanResult> {
        val hsv = preprocess(bitmap, 0.8)
        // Writes preprocessada.png into the app's private files on every call, replacing the
        // previous one.
        saveMatAsPng(hsv, "preprocessada")
        val hsvAdaptativa = Mat()
        Imgproc.cvtColor(hsv, hsvAdaptativa, Imgproc.COLOR_RGB2HSV)
        return scanColors(hsvAdaptativa).toCollection(arrayListOf())
    }

    protected open fun scanColors(hsv: Mat): List<VisionDataResult> {
        val resultList = mutableListOf<VisionDataResult>()
        for (color in cor.Cor.values()) {
            val mask = ColorMasks.colorMask(hsv, color)
            // Core.mean of a 0/255 mask is 255 times the share of matching pixels; passed as B
            // with G and R zero, its HSV V equals that value rounded to 8 bits. For 25% coverage,
            // 63.75 becomes 64, so confidence is 64/255, about 0.25.
            val maskHsv = ColorMasks.bgrToHsv(Core.mean(mask))
            // Dividing by 255 maps the 8-bit component to 0..1, as ContourRibbonDetector does.
            val confidence = maskHsv.`val`[2].div(255.0).toFloat()
            resultList.add(VisionDataResult(color, confidence))
        }
        return resultList
    }

    protected open fun preprocess(bmp: Bitmap, gamma: Double): Mat {
        val rgba = Mat(); val blur = Mat(); val boost = Mat()
        Utils.bitmapToMat(bmp, rgba)
        Imgproc.GaussianBlur(rgba, blur, Size(3.0,3.0), 1.0)
        // Twenty erosions with a 7×7 cross keep local minima, spreading dark areas and wiping out
        // small bright specks.
        Imgproc.erode(blur, boost,
            Imgproc.getStructuringElement(Imgproc.MORPH_CROSS, Size(7.0,7.0)),
            Point(-1.0,-1.0), 20)
        // Tabela de correção gama
        val lut = Mat(1, 256, CvType.CV_8UC1)
        val arr = ByteArray((lut.channels() * lut.total()).toInt())
        // Each entry maps i to 255·(i/255)^gamma; with gamma 0.8 mid-tones brighten, e.g. 64
        // becomes 84, while 0 and 255 stay fixed.
        for (i in 0 until lut.cols()) arr[i] = clampToByte(255.0 * (i / 255.0).pow(gamma))
        lut.put(0, 0, arr)
        val corrig = Mat()
        Core.LUT(boost, lut, corrig)
        return corrig
    }

    /**
     * Rounds, then clamps to 0..255; results above 127 become negative Bytes but keep the bit
     * pattern CV_8UC1 stores.
     */
    protected open fun clampToByte(d: Double): Byte {
        var v = Math.round(d).toInt()
        if (v > 255) v = 255 else if (v < 0) v = 0
        return v.toByte()
    }

    protected fun saveMatAsPng(mat: Mat, nome: String) {
        val largura = mat.width()
        val altura = mat.height()
        val bmp = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(mat, bmp) // Converte Mat para Bitmap
        val outputStream = context.openFileOutput("$nome.png", Context.MODE_PRIVATE)
        outputStream.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

}
