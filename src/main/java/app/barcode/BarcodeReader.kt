/*
 * Turns images into barcode results with ML Kit. Both scan entry points switch on the input type
 * and convert their input to an InputImage: bitmaps are used with rotation 0, and map data goes
 * through ImageLoader with the context. The suspend path awaits its result and returns it, while
 * the listener path returns at once and reports later through listener callbacks. Every successful
 * scan passes the detected barcodes through toBarcodeResults. That method maps each barcode to a
 * BarcodeResult with a type, raw and display values, a bounding box and an uppercase hex MD5 of
 * the raw bytes.
 */
package app.barcode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import enums.BarcodeType
import java.security.MessageDigest
import kotlinx.coroutines.tasks.asDeferred
import model.BarcodeResult
import model.FlagList
import reader.CropRect
import reader.Reader
import reader.ReaderCallback
import reader.ResultListener
import reader.ScanInput
import reader.ScanResult
import types.InputType
import types.ReaderFormat
import image.FlagMapper
import image.ImageLoader

/**
 * Scanning is handled by ML Kit scanners built from the options flags: the suspend scan shares one,
 * built on first use, and each listener scan builds its own and closes it when done.
 */
class BarcodeReader(private val context: Context, private val options: FlagList) : Reader {
    override val type: ReaderFormat = ReaderFormat.BARCODE_SCAN

    override var callback: ReaderCallback? = null

    override var cropRect: CropRect? = null

    /**
     * Lazy, so no ML Kit client exists until the suspend scan or getScanner first touches it;
     * after that the same instance stays open for later calls.
     */
    private val scanner: BarcodeScanner by lazy { BarcodeScanning.getClient(getBarcodeScannerOptions()) }

    /**
     * Recomputed on every call, so each listener scan maps the options flags afresh for its own
     * scanner.
     */
    private fun getBarcodeScannerOptions() =
        FlagMapper.toFlags(options)

    /**
     * Reading this forces creation of the shared scanner if it does not exist yet.
     */
    val getScanner
        get() = scanner

    /**
     * Each branch casts input.data to the class implied by input.type, so a mismatched pair fails
     * with ClassCastException before any scanning. A failed ML Kit task surfaces as an exception
     * thrown from the await.
     */
    override suspend fun scan(input: ScanInput): ArrayList<ScanResult> {
        return when (input.type) {
            InputType.MLKIT_INPUT_IMAGE -> processMLKitInputImageSync(input.data as InputImage)
            InputType.MAP_IMAGE_DATA -> processMapImageDataSync(input.data as Map<String, Any>)
            InputType.BITMAP -> processBitmapSync(input.data as Bitmap)
        }
    }

    /**
     * Uses the same type-to-cast rule as the suspend scan, but returns as soon as processing
     * starts, before any listener callback runs.
     */
    override fun scan(image: ScanInput, listener: ResultListener) {
        when (image.type) {
            InputType.MLKIT_INPUT_IMAGE -> processInputImage(image.data as InputImage, listener)
            InputType.MAP_IMAGE_DATA -> processMapImageData( image.data as Map<String, Any>, listener)
            InputType.BITMAP -> processBitmap(image.data as Bitmap, listener)
        }
    }

    private fun processInputImage( inputImage: InputImage, listener: ResultListener) {
        // Every outcome closes this call's scanner after notifying the listener, and close errors
        // are swallowed so the listener's result stands.
        val scanner = BarcodeScanning.getClient(getBarcodeScannerOptions())
        scanner
            .process(inputImage)
            .addOnSuccessListener { barcodes ->
                listener.onResult(toBarcodeResults(barcodes))
                try {
                    scanner.close()
                } catch (_: Exception) {}
            }
            .addOnFailureListener { e ->
                listener.onError(e)
                try {
                    scanner.close()
                } catch (_: Exception) {}

            }
            .addOnCanceledListener {
                // A cancelled task reports onCancelled, not onError.
                listener.onCancelled()
                try {
                    scanner.close()
                } catch (_: Exception) {}
            }
    }

    /**
     * Rotation 0 scans the bitmap as it is, with no orientation correction.
     */
    private fun processBitmap(bitmap: Bitmap, listener: ResultListener) =
        processInputImage(InputImage.fromBitmap(bitmap, 0), listener)

    private suspend fun processBitmapSync(bitmap: Bitmap): ArrayList<ScanResult> =
        processMLKitInputImageSync(InputImage.fromBitmap(bitmap, 0))

    private fun processMapImageData( map: Map<String, Any>, listener: ResultListener) {
        val inputImage: InputImage? = ImageLoader.toInputImage(map, context)
        // A null from ImageLoader throws here, synchronously inside scan, so the listener gets no
        // onError and the caller must catch it.
        processInputImage(inputImage ?: throw Exception("Imagem inválida!"), listener)
    }

    private suspend fun processMapImageDataSync(map: Map<String, Any>): ArrayList<ScanResult> {
        val inputImage: InputImage? = ImageLoader.toInputImage(map, context)
        // A null image throws before the shared scanner is touched.
        return processMLKitInputImageSync(inputImage ?: throw Exception("Imagem inválida!"))
    }

    private suspend fun processMLKitInputImageSync(inputImage: InputImage): ArrayList<ScanResult> {
        // Goes through the shared lazy scanner, which is not closed afterwards, so later suspend
        // scans reuse it.
        val barcodes: MutableList<Barcode> = scanner
            .process(inputImage)
            .asDeferred()
            .await()
        return toBarcodeResults(barcodes)
    }

    fun toBarcodeResults(barcodes: List<Barcode>): ArrayList<ScanResult> {
        // Output keeps the scanner's order with exactly one result per barcode; an empty list in
        // gives an empty list out.
        val scanResults = ArrayList<ScanResult>(barcodes.size)

        barcodes.forEach { barcode: Barcode ->
            // Descobrir o tipo de código de barras
            var typeInt = BarcodeType.UNKNOWN
            // Any value type not listed here leaves the type as UNKNOWN.
            when (barcode.valueType) {
                Barcode.TYPE_CALENDAR_EVENT -> typeInt = BarcodeType.CALENDAREVENT
                Barcode.TYPE_CONTACT_INFO -> typeInt = BarcodeType.CONTACTINFO
                Barcode.TYPE_DRIVER_LICENSE -> typeInt = BarcodeType.DRIVERLICENSE
                Barcode.TYPE_EMAIL -> typeInt = BarcodeType.EMAIL
                Barcode.TYPE_GEO -> typeInt = BarcodeType.GEOGRAPHICCOORDINATES
                Barcode.TYPE_ISBN -> typeInt = BarcodeType.ISBN
                Barcode.TYPE_PHONE -> typeInt = BarcodeType.PHONE
                Barcode.TYPE_PRODUCT -> typeInt = BarcodeType.PRODUCT
                Barcode.TYPE_SMS -> typeInt = BarcodeType.SMS
                Barcode.TYPE_TEXT -> typeInt = BarcodeType.TEXT
                Barcode.TYPE_URL -> typeInt = BarcodeType.URL
                Barcode.TYPE_WIFI -> typeInt = BarcodeType.WIFI
            }

            // Obter MD5
            var md5 = ""
            // When rawBytes is null, no digest is computed and md5 stays as initialised, while the
            // null rawBytes is still passed on to the result.
            barcode.rawBytes?.let {
                val md: MessageDigest = MessageDigest.getInstance("MD5")
                // Each byte is formatted with %02X, so 0x0A gives "0A" and the string always has
                // 32 characters.
                md.digest(it).forEach { b: Byte ->
                    md5 += String.format("%02X", b)
                }
                md5 = md5.replace(" ", "")
            }

            scanResults.add(
                BarcodeResult(
                    typeInt,
                    barcode.rawValue,
                    barcode.rawBytes,
                    barcode.displayValue,
                    barcode.boundingBox ?: Rect(),
                    md5
                )
            )
        }
        return scanResults
    }
}
