/*
 * Checks the conversions the vision code applies to channel arguments, called directly without a
 * channel: flag indices to barcode format bits, option maps to detector options with defaults,
 * image data maps to InputImage, and fractional crop rects to pixels. Bad input must throw, and
 * each test pins down which exception.
 */
package image

import android.util.SizeF
import app.facedetection.FaceDetectorOptions
import ml.model.DetectorOptions
import ml.model.RemoteModelSource
import model.FlagList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reader.CropRect
import types.ReaderFormat

@RunWith(RobolectricTestRunner::class)
class VisionRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun flagIndicesBecomeScannerFormats() {
        // Indices are looked up and OR-ed together: [0, 8] gives 256 | 32 = 288, and null gives 0.
        assertEquals(256 or 32, FlagMapper.toFlags(FlagList(listOf(0, 8))).barcodeFormats)
        assertEquals(4096, FlagMapper.toFlags(FlagList(listOf(14))).barcodeFormats)
        assertEquals(0, FlagMapper.toFlags(null).barcodeFormats)
        // no index in 0..14 leaves nothing to pass on
        assertThrows(IndexOutOfBoundsException::class.java) { FlagMapper.toFlags(FlagList(listOf(15))) }
    }

    @Test
    fun optionMapsFallBackToTheirDefaults() {
        // Keys left out take defaults, here maxLabelsPerObject 10; modelType 1 selects a remote
        // model source.
        val objects = DetectorOptions.fromMap(mapOf("detectionMode" to 1, "customModel" to mapOf("modelType" to 1, "modelPath" to "m")))
        assertEquals(1, objects.detectionMode)
        assertEquals(10, objects.maxLabelsPerObject)
        assertEquals(true, objects.model is RemoteModelSource)
        val faces = FaceDetectorOptions.fromMap(mapOf("minFaceSize" to 0.3))
        assertEquals(0.3f, faces.minFaceSize)
        assertEquals(1, faces.performanceMode)
        // minFaceSize is cast as a Double, so an Int 1 throws instead of being converted.
        assertThrows(ClassCastException::class.java) { FaceDetectorOptions.fromMap(mapOf("minFaceSize" to 1)) }
    }

    @Test
    fun imageDataMustBeAFileOrNv21Bytes() {
        // An NV21 frame holds width × height × 3 / 2 bytes: 4 × 2 × 3 / 2 = 12.
        val nv21 = ByteArray(4 * 2 * 3 / 2) { 0x80.toByte() }
        val metadata = mapOf("width" to 4.0, "height" to 2.0, "rotation" to 90)
        val image = ImageLoader.toInputImage(mapOf("type" to "bytes", "bytes" to nv21, "metadata" to metadata), context)
        assertEquals(listOf(4, 2, 90), listOf(image.width, image.height, image.rotationDegrees))
        // Byte input needs its metadata; without it the loader throws NullPointerException.
        assertThrows(NullPointerException::class.java) { ImageLoader.toInputImage(mapOf("type" to "bytes", "bytes" to nv21), context) }
        val unknown = assertThrows(Exception::class.java) { ImageLoader.toInputImage(mapOf("type" to "url"), context) }
        assertEquals("Invalid Input Image", unknown.message)
        assertThrows(Exception::class.java) { ImageLoader.decodeBitmap(null) }
        assertThrows(Exception::class.java) { ImageLoader.toInputImage(mapOf("type" to "file", "path" to "/no/such.png"), context) }
    }

    @Test
    fun cropRectsAreFractionsOfTheFrame() {
        // Each fraction is multiplied by the frame size: 0.25 × 400 = 100, 0 × 200 = 0, 0.75 × 400
        // = 300, 0.5 × 200 = 100. An Int 0 is accepted beside the Doubles.
        val rect = CropRect.fromMap(mapOf("left" to 0.25, "top" to 0, "right" to 0.75, "bottom" to 0.5)).scaleTo(SizeF(400f, 200f))
        assertEquals(listOf(100f, 0f, 300f, 100f), listOf(rect.left, rect.top, rect.right, rect.bottom))
        assertEquals(ReaderFormat.COR_RIBBON_DETECTION, ReaderFormat.fromValue(6))
        // 0 names no ReaderFormat, so it is rejected.
        assertThrows(IllegalArgumentException::class.java) { ReaderFormat.fromValue(0) }
    }
}
