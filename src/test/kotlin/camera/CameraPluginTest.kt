/*
 * Runs the camera plugin through DartSide on Robolectric: the permission request is answered, the
 * camera is started, frames are fed with DartSide.frame, and results come back both as method
 * replies and as events on camera_ldn/event. Camera state is read from CameraX (torch, zoom) and
 * from the last repeating capture request that CameraDevice recorded. A change reaches that
 * request only after CameraX has sent a new one on its own threads, hence the short waits. Most
 * tests start the camera through start(), which grants the permission first.
 */
package camera

import android.hardware.camera2.CaptureRequest
import androidx.camera.core.CameraSelector
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import standin.CameraDevice
import standin.Speaker
import start.DartSide

@RunWith(RobolectricTestRunner::class)
class CameraPluginTest {
    /**
     * Every line DartSide reports, including replies that arrive after call has stopped waiting
     * for them.
     */
    private val log = ArrayList<String>()
    private val dart = DartSide(out = { log.add(it) })
    private val channel = "camera_ldn/method"
    /**
     * Every setting is 0; tests change one key at a time with config + (key to value).
     */
    private val config = mapOf("flashMode" to 0, "focusMode" to 0, "lensFacing" to 0, "cameraOrientation" to 0, "aspectRatio" to 0)

    @After
    fun tearDown() = dart.close()

    /**
     * get() blocks until the provider is ready.
     */
    private fun camera() = ProcessCameraProvider.getInstance(dart.activity).get().getCameraInfo(CameraSelector.DEFAULT_BACK_CAMERA)

    /**
     * requestPermissions is answered only once the user decides, so the call waits just 100 ms and
     * the answer comes later; startCamera needs the grant.
     */
    private fun start(with: Map<String, Any> = config): Map<*, *> {
        dart.call(channel, "requestPermissions", timeoutMs = 100)
        dart.answerPermission(true)
        return dart.call(channel, "startCamera", mapOf("config" to with))!!.value as Map<*, *>
    }

    @Test
    fun requestPermissionsAnswersTheUsersChoice() {
        dart.call(channel, "requestPermissions", timeoutMs = 100)
        dart.answerPermission(false)
        dart.call(channel, "requestPermissions", timeoutMs = 100)
        dart.answerPermission(true)
        // each reply arrives once the user answers
        val replies = log.filter { it.startsWith("$channel requestPermissions -> success") }
        assertEquals(listOf("$channel requestPermissions -> success false", "$channel requestPermissions -> success true"), replies)
    }

    @Test
    fun startCameraRepliesTheCameraMap() {
        // Before any start there is no camera to describe, so cameraInfo replies null.
        assertNull(dart.call(channel, "cameraInfo")!!.value)
        val map = start()
        assertEquals(0L, map["textureId"])
        assertEquals(mapOf("width" to 1080, "height" to 1440), map["textureSize"])
        // The reply echoes the config sent and adds focusDistance, 0 when none was given.
        assertEquals(config + ("focusDistance" to 0f), map["config"])
        assertEquals(8f, (map["cameraCharacteristics"] as Map<*, *>)["maxZoom"])
        assertEquals(map, dart.call(channel, "cameraInfo")!!.value)
        // a second start lets go of the first one's texture, and stopping lets go of its own
        val textures = dart.activity.flutterEngine.renderer.held
        // Texture ids count up from 0: the first start got 0, so the second gets 1.
        assertEquals(1L, start()["textureId"])
        assertEquals(listOf(1L), textures.map { it.id() })
        dart.call(channel, "stopCamera")
        assertTrue(textures.isEmpty())
    }

    @Test
    fun setCameraConfigSwitchesFlashInPlaceAndRebindsForOtherChanges() {
        start()
        // Flash mode 3 lights the torch without a rebind, while the focus and lens changes below
        // rebuild the session.
        dart.call(channel, "setCameraConfig", mapOf("config" to config + ("flashMode" to 3)))
        assertEquals(TorchState.ON, camera().torchState.value)
        val manual = config + mapOf("focusMode" to 1, "focusDistance" to 2.5)
        val reply = dart.call(channel, "setCameraConfig", mapOf("config" to manual))!!.value as Map<*, *>
        assertEquals(1, (reply["config"] as Map<*, *>)["focusMode"])
        // The new focus distance reaches the capture request only after CameraX rebinds, hence the
        // wait.
        dart.waitFor(300)
        assertEquals(2.5f, CameraDevice.repeatingRequest!!.get(CaptureRequest.LENS_FOCUS_DISTANCE))
        // the phone has a front camera beside the back one
        val front = dart.call(channel, "setCameraConfig", mapOf("config" to config + ("lensFacing" to 1)))!!.value as Map<*, *>
        assertEquals(1, (front["config"] as Map<*, *>)["lensFacing"])
    }

    @Test
    fun zoomAndFocusReachTheCamera() {
        start()
        assertEquals("success", dart.call(channel, "applyZoom", mapOf("zoomFactor" to 2.0))!!.kind)
        // a ratio outside the camera's range is answered and leaves the zoom as it is
        assertEquals("success", dart.call(channel, "applyZoom", mapOf("zoomFactor" to 20.0))!!.kind)
        assertEquals(2f, camera().zoomState.value!!.zoomRatio)
        assertEquals("success", dart.call(channel, "tapToFocus", mapOf("x" to 0.5, "y" to 0.5))!!.kind)
        dart.waitFor(300)
        // A tap at the frame centre gives one autofocus region, and the zoom ratio set earlier
        // stays in the same request.
        val regions = CameraDevice.repeatingRequest!!.get(CaptureRequest.CONTROL_AF_REGIONS)!!
        assertEquals(1, regions.size)
        assertEquals(2f, CameraDevice.repeatingRequest!!.get(CaptureRequest.CONTROL_ZOOM_RATIO))
    }

    @Test
    fun takePictureSavesWhatTheCameraSeesAndPlaysTheShutter() {
        // Taking a picture before the camera runs is refused with "002".
        assertEquals("002", dart.call(channel, "takePicture", mapOf("imagePath" to "target/p.jpg"))!!.value)
        // with the flash on, CameraX's pre-capture waits for the camera's exposure, focus and white balance
        start(config + ("flashMode" to 2))
        // The camera now sees qr.png, so the saved photo must hold that code.
        dart.frame(File("example/qr.png"))
        assertEquals("target/p.jpg", dart.call(channel, "takePicture", mapOf("imagePath" to "target/p.jpg"))!!.value)
        val photo = mapOf("imageData" to mapOf("type" to "file", "path" to "target/p.jpg"))
        // The saved file is read back through the barcode channel, which shows it holds the
        // camera's image and not only that a file was written.
        val codes = dart.call("mlkit_ldn", "get_barcodes", photo)!!.value as List<*>
        assertEquals("https://example.com/ldn", (codes.single() as Map<*, *>)["rawValue"])
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(Speaker.players.single()).state)
        val wav = dart.activity.resources.openRawResource(Sounds.shutter).use { it.readBytes() }
        // A WAV resource starts with the RIFF header, so the shutter sound is a real WAV.
        assertEquals("RIFF", String(wav, 0, 4))
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun liveAnalysisSendsEventsAndResultsWhileTheStreamRuns() {
        start()
        val events = dart.listen("camera_ldn/event")
        // Type 6 reads only inside the crop rect, given as fractions of the frame: here its left
        // half.
        val ribbon = mapOf("tipoAnalise" to 6, "cropRect" to mapOf("left" to 0.0, "top" to 0.0, "right" to 0.5, "bottom" to 1.0))
        val analyzers = listOf(mapOf("tipoAnalise" to 4), ribbon)
        dart.call(channel, "configureAnalyzers", mapOf("request" to mapOf("analises" to analyzers)))
        // Before startImageStream there is no analysis surface, so the frame reaches nobody and
        // frame returns false.
        assertFalse(dart.frame(File("example/text-turned.png"), 90))
        assertNotNull(dart.call(channel, "startImageStream")!!.value)
        // the camera sees the text turned: the frame needs 90 degrees clockwise to stand upright
        assertTrue(dart.frame(File("example/text-turned.png"), 90))
        // Analysis runs off the main thread and can take seconds; eventType 2 is the event that
        // carries results.
        dart.idleUntil(20_000) { events.any { (it as Map<*, *>)["eventType"] == 2 } }
        assertEquals(mapOf("eventType" to 0), events.first())
        val results = (events.last() as Map<*, *>)["results"] as List<Map<String, Any?>>
        // Results come in the order the analyzers were configured, 4 then 6.
        assertEquals(listOf(4, 6), results.map { it["tipoDeAnalise"] })
        // The text is read upright, so the 90 degree rotation sent with the frame was applied.
        assertEquals("HELLO CAMERA WORLD", ((results[0]["visionData"] as List<Map<*, *>>)[0])["text"])

        val custom = dart.call(channel, "runCustomAnalysis", ribbon)!!.value as Map<*, *>
        assertEquals(6, custom["tipoDeAnalise"])
        // a handler that throws is answered, and the app goes on
        assertEquals("error", dart.call(channel, "runCustomAnalysis", mapOf("tipoAnalise" to 9))!!.value)
        assertEquals("notImplemented", dart.call(channel, "runCustomAnalysis", emptyMap<String, Any>())!!.kind)
        dart.call(channel, "removeAnalyzer", mapOf("tipoAnalise" to 6))
        dart.call(channel, "closeBitmap")
        // Closing the bitmap sends eventType 1.
        assertEquals(mapOf("eventType" to 1), events.last())
        // After the stream and the camera stop, the frames fed in must add no events, even a
        // second later.
        val seen = events.size
        assertEquals("success", dart.call(channel, "stopImageStream")!!.kind)
        dart.frame(File("example/qr.png"))
        assertEquals("success", dart.call(channel, "stopCamera")!!.kind)
        dart.frame(File("example/qr.png"))
        dart.waitFor(1000)
        assertEquals(seen, events.size)
    }

    @Test
    fun analyzersWithoutATypeAreRefused() {
        // A missing tipoAnalise gives "001" and a list holding a null type gives "002";
        // runCustomAnalysis with type 1 is refused with "001" as well.
        assertEquals("001", dart.call(channel, "addAnalyzer", mapOf("args" to emptyMap<String, Any>()))!!.value)
        val request = mapOf("request" to mapOf("analises" to listOf(mapOf("tipoAnalise" to null))))
        assertEquals("002", dart.call(channel, "configureAnalyzers", request)!!.value)
        assertEquals("001", dart.call(channel, "configureAnalyzers", emptyMap<String, Any>())!!.value)
        assertEquals("001", dart.call(channel, "runCustomAnalysis", mapOf("tipoAnalise" to 1))!!.value)
        assertEquals("notImplemented", dart.call(channel, "flip")!!.kind)
    }
}
