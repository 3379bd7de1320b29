// Stand-in for the phone's camera, which this machine lacks: declares one back camera through
// Robolectric's camera shadows, so that the real CameraX opens and binds it, and turns an image file
// into a YUV_420_888 camera frame that it hands to the running analyzer on the main thread. It keeps
// the last repeating request that reached the camera, so zoom and focus regions can be seen.
package standin

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.os.Handler
import android.util.Range
import android.util.Rational
import android.util.Size
import android.util.SizeF
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.core.content.ContextCompat
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

object CameraDevice {
    /** The last repeating request that the app's camera session sent to the camera. */
    @Volatile
    var repeatingRequest: CaptureRequest? = null
    private val SIZES = listOf(Size(1440, 1080), Size(1920, 1080), Size(640, 480))

    fun declareBackCamera(context: Context) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val c = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
        val map = StreamConfigurationMapBuilder.newBuilder()
        for (format in listOf(ImageFormat.YUV_420_888, ImageFormat.PRIVATE, 0x21)) SIZES.forEach { map.addOutputSize(format, it) }
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        c.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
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
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    /** Hands [analyzer] one frame made from [imageFile], as CameraX does, on the main thread. */
    fun deliverFrame(context: Context, analyzer: ImageAnalysis.Analyzer, imageFile: File, rotationDegrees: Int = 0) {
        val frame = yuvFrame(imageFile, rotationDegrees)
        ContextCompat.getMainExecutor(context).execute { analyzer.analyze(frame) }
    }

    fun yuvFrame(imageFile: File, rotationDegrees: Int = 0): ImageProxy {
        val rgb = ImageIO.read(imageFile) ?: throw IllegalArgumentException("Not an image: $imageFile")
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
        return YuvFrame(w, h, rotationDegrees, listOf(y to w, u to w / 2, v to w / 2))
    }

    private class YuvPlane(private val bytes: ByteArray, private val stride: Int) : Image.Plane(), ImageProxy.PlaneProxy {
        override fun getRowStride() = stride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    private class YuvImage(private val w: Int, private val h: Int, val planeList: List<YuvPlane>) : Image() {
        private val timestamp = System.nanoTime()
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = timestamp
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Image.Plane> = planeList.toTypedArray()
        override fun close() {}
    }

    private class YuvFrame(w: Int, h: Int, private val rotation: Int, planes: List<Pair<ByteArray, Int>>) : ImageProxy {
        private val image = YuvImage(w, h, planes.map { YuvPlane(it.first, it.second) })
        private var crop = Rect(0, 0, w, h)

        override fun getFormat() = image.format
        override fun getWidth() = image.width
        override fun getHeight() = image.height
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = image.planeList.toTypedArray<ImageProxy.PlaneProxy>()
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) {
            crop = rect ?: Rect(0, 0, width, height)
        }
        override fun getImage(): Image = image
        override fun close() {}
        override fun getImageInfo(): ImageInfo = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = image.timestamp
            override fun getRotationDegrees() = rotation
            override fun getSensorToBufferTransformMatrix() = Matrix()
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
    }
}

/** The camera's side of a capture session: keeps the last repeating request that reached the camera. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
class ShadowRecordingCaptureSession : ShadowCameraCaptureSessionImpl() {
    @Implementation
    public override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        CameraDevice.repeatingRequest = request
        return super.setRepeatingRequest(request, callback, handler)
    }

    @Implementation
    public override fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback): Int {
        CameraDevice.repeatingRequest = request
        return super.setSingleRepeatingRequest(request, executor, callback)
    }
}
