package app.ribbon

import af.e_2
import af.h_2
import android.content.Context
import android.graphics.Bitmap
import app.reader.Reader
import app.reader.ReaderCallback
import app.reader.ResultListener
import app.reader.ScanInput
import app.reader.ScanResult
import app.reader.model.InputType
import app.reader.model.ReaderFormat
import image.ImageLoader
import kotlin.math.pow
import mlkit.plugin.models.VisionDataResult
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

open class ColorRibbonDetector(
    private val context: Context
): Reader {

    override var callback: ReaderCallback? = null
    override val type: ReaderFormat = ReaderFormat.COR_RIBBON_DETECTION

    override suspend fun detect(image: ScanInput): ArrayList<ScanResult> {
        val bitmap = when (image.type) {
            InputType.BITMAP -> image.data as Bitmap
            InputType.MAP_IMAGE_DATA -> ImageLoader.decodeBitmap(image.data as Map<String, Any>)
            else -> throw IllegalArgumentException("Tipo de imagem não suportado")
        }
        return detectBitmap(bitmap)
    }

    /**
     * Errors while getting the bitmap here are thrown to the caller; only failures inside
     * runDetection reach listener.onError.
     */
    override fun detectAsync(image: ScanInput, listener: ResultListener) {
        val bitmap = when (image.type) {
            InputType.BITMAP -> image.data as Bitmap
            InputType.MAP_IMAGE_DATA -> ImageLoader.decodeBitmap(image.data as Map<String, Any>)
            else -> throw IllegalArgumentException("Tipo de imagem não suportado")
        }
        runDetection(bitmap, listener)
    }

    /**
     * This runs the same steps as detectBitmap but writes no debug image, and any Exception goes
     * to the listener instead of being thrown.
     */
    protected open fun runDetection(bitmap: Bitmap, listener: ResultListener) {
        try {
            val hsv = preprocess(bitmap, 0.8)
            val ksize = 41
            val hsvAdaptativa = Mat()
            Imgproc.h(hsv, hsvAdaptativa, ksize)
            val resultado = scanColors(hsvAdaptativa)
            listener.onSuccess(resultado.toCollection(ArrayList()))
        } catch (e: Exception) {
            listener.onError(e)
        }
    }

    protected open suspend fun detectBitmap(bitmap: Bitmap): ArrayList<ScanResult> {
        val hsv = preprocess(bitmap, 0.8)
        // This writes "preprocessada.png" to the app's private files on every call, replacing the
        // previous file.
        saveMatAsPng(hsv, "preprocessada")
        val ksize = 41
        val hsvAdaptativa = Mat()
        Imgproc.h(hsv, hsvAdaptativa, ksize)
        return scanColors(hsvAdaptativa).toCollection(arrayListOf())
    }

    protected open fun scanColors(hsv: Mat): List<VisionDataResult> {
        val resultList = mutableListOf<VisionDataResult>()
        // There is one result per Color value, in enum order, even for colors whose mask is empty.
        for (color in mlkit.plugin.color.Color.values()) {
            val mask = ColorMasks.colorMask(hsv, color)
            val maskHsv = ColorMasks.bgrToHsv(org.opencv.core.Core.j(mask))
            // The third component is used as is, while ContourRibbonDetector divides the same
            // component by 255, so the two detectors report confidence on different scales.
            val confidence = maskHsv.a[2].toFloat()
            resultList.add(VisionDataResult(color, confidence))
        }
        return resultList
    }

    protected open fun preprocess(bmp: Bitmap, gamma: Double): Mat {
        val rgba = Mat(); val blur = Mat(); val boost = Mat()
        Utils.a(bmp, rgba)
        Imgproc.a(rgba, blur, h_2(3.0,3.0), 1.0)
        Imgproc.j(blur, boost,
            Imgproc.l(1, h_2(7.0,7.0)),
            e_2(-1.0,-1.0), 20)
        // Tabela de correção gama
        val lut = Mat(1, 256, 0)
        val arr = ByteArray((lut.a() * lut.s()).toInt())
        // Entry i becomes 255·(i/255)^gamma. With gamma 0.8, i = 128 maps to about 147, so mid
        // values are raised while 0 and 255 stay fixed.
        for (i in 0 until lut.d()) arr[i] = clampToByte(255.0 * (i / 255.0).pow(gamma))
        lut.n(0, 0, arr)
        val corrig = Mat()
        Core.a(boost, lut, corrig)
        return corrig
    }

    protected open fun clampToByte(d: Double): Byte {
        // The value is rounded, then clamped to 0..255. toByte keeps the low 8 bits, so 200 is
        // stored as the byte -56, which is the same bit pattern as unsigned 200.
        var v = Math.round(d).toInt()
        if (v > 255) v = 255 else if (v < 0) v = 0
        return v.toByte()
    }

    protected fun saveMatAsPng(mat: Mat, nome: String) {
        val largura = mat.u()
        val altura = mat.k()
        val bmp = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888)
        Utils.c(mat, bmp) // Converte Mat para Bitmap
        val outputStream = context.openFileOutput("$nome.png", Context.MODE_PRIVATE)
        bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
    }

}
