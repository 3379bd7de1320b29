/*
 * Calls the mlkit_ldn channel with image files and checks what each detector returns as maps:
 * barcodes, text, faces, objects, labels and ribbon colours. Readers are also driven directly,
 * through ResultListener and through the suspend scan. The module install checker is followed
 * through its event channel, including an activity that is recreated for a configuration change.
 * Detection runs off the main thread, and the waits in call and idleUntil cover that.
 */
package mlkit.plugin

import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import reader.Reader
import reader.ResultListener
import reader.ScanInput
import reader.ScanResult
import start.DartSide
import types.InputType
import types.ReaderFormat

@RunWith(RobolectricTestRunner::class)
class MlkitPluginTest {
    private val dart = DartSide(out = {})

    @After
    fun tearDown() = dart.close()

    @Suppress("UNCHECKED_CAST")
    private fun detect(method: String, path: String, options: Map<String, Any>? = null): List<Map<String, Any?>> {
        val args = mapOf("imageData" to mapOf("type" to "file", "path" to path), "options" to options)
        val reply = dart.call("mlkit_ldn", method, args)!!
        assertEquals(reply.toString(), "success", reply.kind)
        return reply.value as List<Map<String, Any?>>
    }

    @Test
    fun getPlatformVersion() {
        assertEquals("Android 15", dart.call("mlkit_ldn", "getPlatformVersion")!!.value)
    }

    @Test
    fun getBarcodesReadsEveryCodeOfTheChosenFormats() {
        val qr = detect("get_barcodes", "example/qr.png", mapOf("flags" to listOf(0))).single()
        assertEquals("https://example.com/ldn", qr["rawValue"])
        assertEquals(8, qr["type"])
        // md5 is the MD5 of rawValue as uppercase hex, two digits per byte.
        val md5 = MessageDigest.getInstance("MD5").digest("https://example.com/ldn".toByteArray()).joinToString("") { "%02X".format(it) }
        assertEquals(md5, qr["md5"])
        assertEquals(mapOf("left" to 56, "top" to 56, "right" to 182, "bottom" to 182), qr["boundingBox"])
        // With no options every format is searched.
        val ean = detect("get_barcodes", "example/ean13.png").single()
        assertEquals("7891234567895", ean["rawValue"])
        assertEquals(5, ean["type"])
        // a QR-only scanner finds nothing in an EAN-13
        assertTrue(detect("get_barcodes", "example/ean13.png", mapOf("flags" to listOf(0))).isEmpty())
        // a page of two QR codes and a Code 128
        val page = setOf("WIFI:S:Garage;T:WPA;P:s3cret;;", "LDN-PALLET-0042", "ABC-123-XYZ")
        assertEquals(page, detect("get_barcodes", "example/codes.png").map { it["rawValue"] }.toSet())
        // With flags [0] the Code 128 is left out and both QR codes remain.
        assertEquals(page - "ABC-123-XYZ", detect("get_barcodes", "example/codes.png", mapOf("flags" to listOf(0))).map { it["rawValue"] }.toSet())
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun getTextsReadsBlocksLinesAndElements() {
        val text = detect("get_texts", "example/text.png").single()
        assertEquals("HELLO CAMERA WORLD", text["text"])
        // One block with one line, split into one element per word.
        val line = ((text["blocks"] as List<Map<String, Any?>>).single()["lines"] as List<Map<String, Any?>>).single()
        assertEquals(listOf("HELLO", "CAMERA", "WORLD"), (line["elements"] as List<Map<String, Any?>>).map { it["text"] })
    }

    @Test
    fun getFacesFindsTheFaceOfAPhotoAndNoneOnABlank() {
        val face = detect("get_faces", "/usr/share/doc/opencv-doc/examples/data/messi5.jpg").single()
        val box = face["boundingBox"] as Map<*, *>
        // Only ranges are checked for the box, left 200..300 and top 30..120, not exact pixels.
        assertTrue(box.toString(), (box["left"] as Int) in 200..300 && (box["top"] as Int) in 30..120)
        assertTrue(detect("get_faces", "example/blank.png").isEmpty())
    }

    @Test
    fun getObjectsGivesBoxesOneUnlessSeveralAreAsked() {
        // With several objects allowed the image gives two, and trackingId is null.
        val objects = detect("get_objects", "example/objects.png", mapOf("enableMultipleObjects" to true, "detectionMode" to 1))
        assertEquals(2, objects.size)
        assertEquals(null, objects[0]["trackingId"])
        assertEquals(mapOf("width" to 320, "height" to 240), objects[0]["imageSize"])
        // Without options only one object is reported.
        assertEquals(1, detect("get_objects", "example/objects.png").size)
    }

    @Test
    fun getLabelsFindsNoneWithoutAModel() {
        // No label model is given, so nothing is labelled.
        assertTrue(detect("get_labels", "example/objects.png").isEmpty())
    }

    @Test
    fun getRibbonColorNamesTheDominantColour() {
        val colours = detect("get_ribbon_color", "example/ribbon.png")
        // Each confidence is a fraction in 0..1, and the highest one names VERMELHA.
        assertTrue(colours.all { (it["confidence"] as Float) in 0f..1f })
        assertEquals(cor.Cor.VERMELHA.codigo, colours.maxByOrNull { it["confidence"] as Float }!!["color"])
        // a custom mask replaces the built-in one of its colour
        val custom = mapOf("customMasks" to listOf(mapOf("color" to 2, "lower" to listOf(0, 50, 50), "upper" to listOf(15, 255, 255))))
        // The mask is given for colour 2 and the entry checked is VERDE's; a confidence above 0.9
        // shows the custom mask was used.
        val green = detect("get_ribbon_color", "example/ribbon.png", custom).first { it["color"] == cor.Cor.VERDE.codigo }
        assertTrue((green["confidence"] as Float) > 0.9f)
    }

    @Test
    fun eachReaderServesEveryScanNotOnlyItsFirst() {
        val image = ScanInput(InputType.MAP_IMAGE_DATA, mapOf("type" to "file", "path" to "example/qr.png"))
        val formats = listOf(ReaderFormat.BARCODE_SCAN, ReaderFormat.OBJECT_DETECTION, ReaderFormat.TEXT_RECOGNITION, ReaderFormat.IMAGE_LABELING)
        for (format in formats) {
            // A new reader for each format, with no further options.
            val reader = Reader.create(dart.activity, format, null, null)
            val outcomes = ArrayList<String>()
            val listener = object : ResultListener {
                override fun onResult(visionDataList: List<ScanResult>) { outcomes.add("result") }
                override fun onError(exception: Exception) { outcomes.add("error $exception") }
                override fun onCancelled() { outcomes.add("cancelled") }
            }
            repeat(2) {
                reader.scan(image, listener)
                // it is 0 and then 1, so each wait ends once that scan has reported, whether a
                // result or an error.
                dart.idleUntil(10_000) { outcomes.size > it }
            }
            // Both scans must give a result; a reader that served only its first scan would leave
            // a single entry or an error.
            assertEquals("$format", listOf("result", "result"), outcomes)
            // the suspend scan after listener scans
            runBlocking { reader.scan(image) }
        }
    }

    @Test
    fun checkTextRecognitionAvailabilityInstallsTheModuleOnce() {
        val checker = "br.com.melsanor.mlkit_ldn/module_install_checker/method"
        val events = dart.listen("br.com.melsanor.mlkit_ldn/module_install_checker/event")
        val available = { events.any { (it as Map<*, *>)["eventType"] == EventType.MODULE_AVAILABLE_EVENT.value } }
        // The call replies null at once; availability and download progress come as events.
        assertEquals(null, dart.call(checker, "checkTextRecognitionAvailability")!!.value)
        dart.idleUntil(5000, available)
        // the phone starts without the module: it is downloaded first
        val progress = events.dropLast(1).map { (it as Map<*, *>)["progress"] }
        // All events but the last, which is the available one, carry progress 25, 50, 75 and 100.
        assertEquals(listOf(25, 50, 75, 100), progress)
        events.clear()
        dart.call(checker, "checkTextRecognitionAvailability")
        dart.idleUntil(500, available)
        // Once the module is installed, a second check sends only the available event.
        assertEquals(listOf(EventType.MODULE_AVAILABLE_EVENT.value), events.map { (it as Map<*, *>)["eventType"] })
        // Dart keeps listening while the activity is recreated for a configuration change
        events.clear()
        dart.activity.flutterEngine.plugins.run { detachFromActivityForConfigChanges(); attachToActivity(dart.activity) }
        dart.call(checker, "checkTextRecognitionAvailability")
        dart.idleUntil(500, available)
        assertEquals(listOf(EventType.MODULE_AVAILABLE_EVENT.value), events.map { (it as Map<*, *>)["eventType"] })
    }

    @Test
    fun eachHandlerAnswersMissingImageDataWithItsError() {
        val codes = listOf("get_barcodes", "get_objects", "get_faces", "get_texts", "get_labels", "get_ribbon_color")
            .map { dart.call("mlkit_ldn", it, emptyMap<String, Any>())!!.value }
        // Each handler reports missing imageData with its own error code, and get_objects and
        // get_ribbon_color share the barcode one.
        assertEquals(listOf("BarcodeDetectorError", "BarcodeDetectorError", "FaceDetectorError", "TextRecognizerError",
            "ImageLabelDetectorError", "BarcodeDetectorError"), codes)
        assertEquals("notImplemented", dart.call("mlkit_ldn", "other")!!.kind)
    }
}
