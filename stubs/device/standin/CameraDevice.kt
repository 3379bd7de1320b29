// Stand-in for the phone's cameras, which this machine lacks: declares a back and a front camera, as a
// phone has, through Robolectric's camera shadows, so that the real CameraX opens and binds either, and
// does what a camera does with the capture session that CameraX opens: it writes frames of what it sees
// into the session's analysis surface (an ImageReader), and a JPEG into the still-capture surface that a
// capture request names, reporting the capture as started and completed. Each capture result reports
// auto-exposure, focus and white balance as settled, as a camera does with a still scene (CameraX's
// flash pre-capture waits for them). It keeps the last repeating request that reached the camera, so
// zoom and focus regions can be seen.
package standin

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.params.SessionConfiguration
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.util.Range
import android.util.Rational
import android.util.Size
import android.util.SizeF
import android.view.Surface
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object CameraDevice {
    /** The last repeating request that the app's camera session sent to the camera. */
    @Volatile
    var repeatingRequest: CaptureRequest? = null

    /** The surfaces of the capture session that CameraX opened last; none while the camera is closed. */
    @Volatile
    var sessionSurfaces: List<Surface> = emptyList()

    /** What the camera sees, as its sensor records it; a plain grey scene until an image is given. */
    @Volatile
    private var scene: BufferedImage? = null
    private val written = ConcurrentHashMap<ImageReader, ConcurrentLinkedQueue<Frame>>()
    private val clock = AtomicLong()
    private const val SENSOR_ORIENTATION = 90
    private val SIZES = listOf(Size(1440, 1080), Size(1920, 1080), Size(640, 480))

    fun declareCameras(context: Context) {
        scene = null
        written.clear()
        val cameras = shadowOf(context.getSystemService(CameraManager::class.java))
        cameras.addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK))
        cameras.addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT))
    }

    /** The two cameras differ only in the way they face. */
    private fun characteristics(lensFacing: Int): CameraCharacteristics {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val c = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
        val map = StreamConfigurationMapBuilder.newBuilder()
        for (format in listOf(ImageFormat.YUV_420_888, ImageFormat.PRIVATE, 0x21)) SIZES.forEach { map.addOutputSize(format, it) }
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        c.set(CameraCharacteristics.LENS_FACING, lensFacing)
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, SENSOR_ORIENTATION)
        c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        c.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1440))
        c.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(1920, 1440))
        c.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(5.6f, 4.2f))
        c.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f)
        c.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 8f))
        c.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(0, 1, 3, 4))
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, intArrayOf(0, 1, 2, 3))
        c.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, intArrayOf(0, 1))
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1)
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1)
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 1)
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-2, 2))
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 3))
        c.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        c.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
        c.set(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, 0.5f)
        c.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4.2f))
        c.set(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION, CameraMetadata.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_CALIBRATED)
        return characteristics
    }

    /**
     * The camera sees [imageFile], which needs [degrees] clockwise to stand upright; its sensor,
     * mounted at SENSOR_ORIENTATION, records it turned back by that much.
     */
    fun see(imageFile: File, degrees: Int = 0) {
        scene = turn(ImageIO.read(imageFile) ?: throw IllegalArgumentException("Not an image: $imageFile"), degrees - SENSOR_ORIENTATION)
    }

    /**
     * Writes one YUV_420_888 frame of what the camera sees into the session's analysis surface, from
     * which CameraX hands it to the app's analyzer; false when the session has no such surface.
     */
    fun deliverFrame(): Boolean {
        val reader = sessionReaders().firstOrNull { it.imageFormat == ImageFormat.YUV_420_888 } ?: return false
        write(reader, yuvPlanes(sensorImage(reader.width, reader.height)), nextTimestamp())
        return true
    }

    /**
     * A still capture: a JPEG of what the camera sees, turned by the request's JPEG_ORIENTATION, goes
     * into each JPEG surface that [request] names.
     */
    fun capture(request: CaptureRequest, timestamp: Long) {
        for (reader in request.targets.mapNotNull(::readerOf).filter { it.imageFormat == ImageFormat.JPEG }) {
            val photo = turn(sensorImage(reader.width, reader.height), request.get(CaptureRequest.JPEG_ORIENTATION) ?: 0)
            val jpeg = ByteArrayOutputStream().also { ImageIO.write(photo, "jpg", it) }
            write(reader, listOf(Plane(jpeg.toByteArray(), 0, 0)), timestamp)
        }
    }

    fun nextTimestamp() = clock.incrementAndGet()

    /** The frame written into [reader] that the image now acquired from it holds. */
    internal fun takeWritten(reader: ImageReader): Frame? = written[reader]?.poll()

    private fun sessionReaders() = sessionSurfaces.mapNotNull(::readerOf)

    /** The ImageReader whose surface this is (Robolectric's reader surface is an inner class of its shadow). */
    private fun readerOf(surface: Surface): ImageReader? = runCatching {
        ReflectionHelpers.getField<ImageReader>(ReflectionHelpers.getField<Any>(surface, "this\$0"), "imageReader")
    }.getOrNull()

    private fun write(reader: ImageReader, planes: List<Plane>, timestamp: Long) {
        written.getOrPut(reader) { ConcurrentLinkedQueue() }.add(Frame(planes, timestamp))
        val surface = reader.surface
        surface.unlockCanvasAndPost(surface.lockCanvas(null))
    }

    /** The scene as the sensor records it, fitted into [w] x [h] on grey. */
    private fun sensorImage(w: Int, h: Int): BufferedImage {
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.color = Color.GRAY
        g.fillRect(0, 0, w, h)
        scene?.let {
            val scale = minOf(w.toDouble() / it.width, h.toDouble() / it.height)
            val sw = (it.width * scale).toInt()
            val sh = (it.height * scale).toInt()
            g.drawImage(it, (w - sw) / 2, (h - sh) / 2, sw, sh, null)
        }
        g.dispose()
        return out
    }

    private fun turn(image: BufferedImage, degrees: Int): BufferedImage {
        var out = image
        repeat(Math.floorMod(degrees / 90, 4)) {
            val src = out
            out = BufferedImage(src.height, src.width, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until src.height) for (x in 0 until src.width) out.setRGB(src.height - 1 - y, x, src.getRGB(x, y))
        }
        return out
    }

    private fun yuvPlanes(rgb: BufferedImage): List<Plane> {
        val w = rgb.width and 1.inv()
        val h = rgb.height and 1.inv()
        val y = ByteArray(w * h)
        val u = ByteArray(w * h / 4)
        val v = ByteArray(w * h / 4)
        for (row in 0 until h) for (col in 0 until w) {
            val p = rgb.getRGB(col, row)
            val r = p shr 16 and 0xff
            val g = p shr 8 and 0xff
            val b = p and 0xff
            y[row * w + col] = (16 + (66 * r + 129 * g + 25 * b + 128 shr 8)).toByte()
            if (row % 2 == 0 && col % 2 == 0) {
                val i = row / 2 * (w / 2) + col / 2
                u[i] = (128 + (-38 * r - 74 * g + 112 * b + 128 shr 8)).toByte()
                v[i] = (128 + (112 * r - 94 * g - 18 * b + 128 shr 8)).toByte()
            }
        }
        return listOf(Plane(y, w, 1), Plane(u, w / 2, 1), Plane(v, w / 2, 1))
    }

    class Plane(val bytes: ByteArray, val rowStride: Int, val pixelStride: Int)

    class Frame(val planes: List<Plane>, val timestamp: Long)
}

/** The camera device's side: knows the surfaces of the capture session that CameraX opened last. */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
class ShadowSessionCameraDevice : ShadowCameraDeviceImpl() {
    private var surfaces: List<Surface> = emptyList()

    @Implementation
    public override fun createCaptureSession(config: SessionConfiguration) {
        surfaces = config.outputConfigurations.flatMap { it.surfaces }
        CameraDevice.sessionSurfaces = surfaces
        super.createCaptureSession(config)
    }

    @Implementation
    public override fun close() {
        if (CameraDevice.sessionSurfaces === surfaces) CameraDevice.sessionSurfaces = emptyList()
        super.close()
    }
}

/** An image acquired from a reader holds the frame that the camera wrote into the reader. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class ShadowCameraImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject
    private lateinit var image: Image
    private var frame: CameraDevice.Frame? = null

    override fun setTimeStamp(timestamp: Long) {
        frame = CameraDevice.takeWritten(ReflectionHelpers.getField(image, "this\$0"))
        super.setTimeStamp(frame?.timestamp ?: timestamp)
    }

    @Implementation
    fun nativeCreatePlanes(numPlanes: Int, hardwareBufferFormat: Int, readerUsage: Long): Any {
        val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        val planes = java.lang.reflect.Array.newInstance(planeClass, numPlanes)
        // Planes are filled only from a frame written for this reader, so an image with no such
        // frame keeps null entries, where a real camera image always has all its planes.
        frame?.planes?.take(numPlanes)?.forEachIndexed { i, p ->
            java.lang.reflect.Array.set(planes, i, ReflectionHelpers.callConstructor(planeClass,
                ClassParameter.from(image.javaClass, image), ClassParameter.from(Int::class.java, p.rowStride),
                ClassParameter.from(Int::class.java, p.pixelStride), ClassParameter.from(ByteBuffer::class.java, ByteBuffer.wrap(p.bytes))))
        }
        return planes
    }
}

/**
 * The camera's side of a capture session: keeps the last repeating request that reached the camera,
 * and completes still captures.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
class ShadowRecordingCaptureSession : ShadowCameraCaptureSessionImpl() {
    @RealObject
    private lateinit var session: CameraCaptureSession
    private var stream: ScheduledFuture<*>? = null

    @Implementation
    public override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        CameraDevice.repeatingRequest = request
        return super.setRepeatingRequest(request, callback, handler)
    }

    /** The camera runs on the new request: a capture result comes back for each frame, ten a second. */
    @Implementation
    public override fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback): Int {
        CameraDevice.repeatingRequest = request
        stream?.cancel(false)
        stream = FRAMES.scheduleAtFixedRate({
            val timestamp = CameraDevice.nextTimestamp()
            runCatching { executor.execute { complete(request, callback, timestamp) } }
        }, 0, 100, TimeUnit.MILLISECONDS)
        return super.setSingleRepeatingRequest(request, executor, callback)
    }

    @Implementation
    fun stopRepeating() {
        stream?.cancel(false)
    }

    @Implementation
    public override fun close() {
        stream?.cancel(false)
        super.close()
    }

    /** Still captures: the JPEG goes into the request's still-capture surface, then the result comes back. */
    @Implementation
    fun captureBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CameraCaptureSession.CaptureCallback): Int {
        // Each request gets only onCaptureStarted and onCaptureCompleted, where a real session
        // also reports the end of the burst through onCaptureSequenceCompleted.
        for (request in requests) {
            val timestamp = CameraDevice.nextTimestamp()
            executor.execute {
                CameraDevice.capture(request, timestamp)
                complete(request, callback, timestamp)
            }
        }
        // Always 1, where a real session returns a new sequence id for each burst it submits.
        return 1
    }

    private fun complete(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback, timestamp: Long) {
        // One counter value serves as the timestamp and the frame number, counting 1, 2, 3 and so
        // on; on a device the timestamp is in nanoseconds and the frame number is a separate
        // count.
        callback.onCaptureStarted(session, request, timestamp, timestamp)
        // Only these four keys are set, so every other key, such as the exposure time that a
        // device reports, reads as null from this result.
        val result = TotalCaptureResultBuilder.newBuilder().set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
            .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
            .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
            .set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED).build()
        ReflectionHelpers.setField(CaptureResult::class.java, result, "mRequest", request)
        callback.onCaptureCompleted(session, request, result)
    }

    private companion object {
        val FRAMES: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera frames").apply { isDaemon = true } }
    }
}
