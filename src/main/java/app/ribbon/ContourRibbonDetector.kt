/*
 * Finds dark, upright shapes in an image and scores, inside each one, how much of it falls in each
 * color's HSV range. detectColors runs the steps in order: Otsu mask, contours, a shape, position
 * and area filter, polygon approximation, then color scoring on each polygon's bounding rectangle
 * in an HSV copy of the image. Scores for the same color are averaged across shapes. Masks from
 * DetectorArgs.customMasks replace the built-in ranges for their colors.
 */
package app.ribbon

import org.opencv.core.CvType
import org.opencv.core.MatOfPoint2f
import org.opencv.core.MatOfPoint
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
import mlkit.plugin.models.DetectorArgs
import mlkit.plugin.models.VisionDataResult
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

open class ContourRibbonDetector(
    private val context: Context,
    private val args: DetectorArgs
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
        // Unsupported input types throw from scan before this call, so they bypass
        // listener.onError.
        runDetection(bitmap, listener)
    }

    protected open fun runDetection(bitmap: Bitmap, listener: ResultListener) {
        try {
            val resultado = detectColors(bitmap)
            listener.onResult(resultado.toCollection(ArrayList()))
        } catch (e: Exception) {
            listener.onError(e)
        }
    }

    protected open suspend fun detectBitmap(bitmap: Bitmap): ArrayList<ScanResult> {
        return detectColors(bitmap).toCollection(arrayListOf())
    }

    private fun detectColors(bitmap: Bitmap): List<VisionDataResult> {
        val rgba = Mat()
        Utils.bitmapToMat(bitmap, rgba)

        val mascara = buildMask(rgba)
        val contornos = findContours(mascara)
        val filtrados = filterContours(mascara, contornos)
        val aprox = approximatePolygons(filtrados, 0.01)

        val todasDetections = mutableListOf<VisionDataResult>()
        val mascaraHsv = Mat()
        // The HSV copy is made from the unblurred image, so colors are read from the original
        // pixels rather than from the mask.
        Imgproc.cvtColor(rgba, mascaraHsv, Imgproc.COLOR_RGB2HSV)

        for (poly in aprox) {
            val retangulo = Imgproc.boundingRect(poly)
            // submat shares pixel data with mascaraHsv; the whole bounding rectangle is scored,
            // background pixels included.
            val letraHsv = mascaraHsv.submat(retangulo)
            val detections = scanColors(letraHsv)
            todasDetections.addAll(detections)
        }

        // Each polygon adds one entry per color, so every shape weighs equally in the average
        // whatever its size; with no shapes the result is empty. groupBy keeps first-seen order,
        // which follows Cor.values().
        val agrupadoPorCor = todasDetections.groupBy { it.color }
        val finais = agrupadoPorCor.map { (_, lista) ->
            val mediasConfianca = lista.map { it.confidence }.average()
            VisionDataResult(color = lista.first().color, confidence = mediasConfianca.toFloat())
        }
        return finais
    }

    fun buildMask(src: Mat): Mat {
        // 1) Desfoque gaussiano (reduz ruídos de alta frequência)
        val blur = Mat()
        Imgproc.GaussianBlur(src, blur, Size(7.0, 7.0), 5.0, 5.0)

        // 2) Conversão de cor
        val gray = Mat()
        Imgproc.cvtColor(blur, gray, Imgproc.COLOR_BGR2GRAY)

        // 3) Limiarização
        val mask = Mat()
        // With THRESH_OTSU the 0.0 threshold is ignored and picked from the histogram; the INV
        // flag sets pixels not above it to 255, so dark marks become foreground.
        Imgproc.threshold(gray, mask, 0.0, 255.0, Imgproc.THRESH_BINARY_INV + Imgproc.THRESH_OTSU)

        // 4) Pós-processamento morfológico
        val element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(3.0, 3.0))

        // One in-place dilation grows the foreground by a pixel, closing thin gaps.
        Imgproc.dilate(mask, mask, element)

        return mask
    }

    fun filterContours(mat: Mat, contours: List<MatOfPoint>): List<MatOfPoint> {
        val filtered = mutableListOf<MatOfPoint>()

        // Define área mínima como 1% do total de pixels da imagem
        val totalPixels = mat.rows() * mat.cols()
        // For example, if rows() and cols() are 480 and 640, a contour needs an area above 3072.
        val areaMinHabilitada = totalPixels * 0.01

        for (c in contours) {
            val boundingRect = Imgproc.boundingRect(c)
            // Only contours strictly taller than wide pass; squares and wide shapes are skipped.
            val verificarAreaMinAltura = boundingRect.height > boundingRect.width
            if (!verificarAreaMinAltura) continue
            // verifica outras características adicionais
            val possuiAreaOuAltura = boundingRect.x > 0 || boundingRect.y > 0
            // Rectangles whose x and y are both zero are rejected.
            if (!possuiAreaOuAltura) continue
            // Area comes from the contour itself, not its bounding rectangle, and must strictly
            // exceed the threshold.
            val area = Imgproc.contourArea(c)
            val possuiAreaAdequada = area > areaMinHabilitada
            if (possuiAreaAdequada) {
                filtered.add(c)
            }
        }

        return filtered
    }

    /**
     * Encontra os contornos na máscara binária.
     *
     * @param mask Mat binária.
     * @return Lista de contornos encontrados.
     */
    private fun findContours(mask: Mat): List<MatOfPoint> {
        val contorno = ArrayList<MatOfPoint>()
        val internas = Mat()
        // RETR_TREE also returns nested and hole contours, which are filtered like the rest; the
        // hierarchy in internas is discarded. CHAIN_APPROX_NONE keeps every boundary point.
        Imgproc.findContours(mask, contorno, internas, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_NONE)
        return contorno
    }

    private fun approximatePolygons(filtered: List<MatOfPoint>, epsilonRel: Double): List<MatOfPoint> {
        val poligonos = mutableListOf<MatOfPoint>()
        for (contour in filtered) {
            val contornoFloat = MatOfPoint2f()
            contour.convertTo(contornoFloat, CvType.CV_32F)
            val arcLen = Imgproc.arcLength(contornoFloat, true)
            // The tolerance is epsilonRel times the closed perimeter, e.g. 4 pixels for a
            // perimeter of 400 at 0.01; the result overwrites contornoFloat.
            Imgproc.approxPolyDP(contornoFloat, contornoFloat, arcLen * epsilonRel, true)
            val approxInt = MatOfPoint()
            contornoFloat.convertTo(approxInt, CvType.CV_32S)
            poligonos.add(approxInt)
        }
        return poligonos
    }

    protected open fun scanColors(letraHsv: Mat): List<VisionDataResult> {
        val resultList = mutableListOf<VisionDataResult>()
        for (color in cor.Cor.values()) {
            // The first custom entry with this color supplies the mask; if no entry has it, the
            // built-in range from ColorMasks applies.
            val mask = args.customMasks
                .firstOrNull { it.color == color }
                ?.mask(letraHsv) ?: ColorMasks.colorMask(letraHsv, color)
            val maskHsv = ColorMasks.bgrToHsv(Core.mean(mask))
            // Same scoring as ColorRibbonDetector: the mean's V over 255 is the share of the
            // rectangle that matches the mask.
            val confidence = maskHsv.`val`[2].div(255.0).toFloat()
            resultList.add(VisionDataResult(color, confidence))
        }
        return resultList
    }

}
