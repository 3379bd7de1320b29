/*
 * Drives a device camera on behalf of a Flutter app through method-channel calls that onMethodCall
 * dispatches by name. The camera calls are starting and rebinding CameraX use cases, changing
 * settings, focusing, zooming, taking pictures and managing a list of Reader analyzers.
 * startCamera must run first: it creates cameraState, the Flutter texture and the surface
 * provider, and most other calls dereference these with !!. bindUseCases is the single rebind
 * path: it unbinds everything, rebuilds preview, capture and optional analysis from
 * cameraState.settings, then refreshes camera info. While streaming, each frame goes from analyze
 * to analyzeImage on a background coroutine, which runs every reader and posts events on the main
 * looper to the sink that onListen stores.
 */
package camera

import app.result.AnalysisPayload
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.RectF
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.util.SizeF
import android.view.OrientationEventListener
import android.view.Surface
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExtendableBuilder
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.core.SurfaceRequest
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import camera2.AspectRatio
import camera2.EventType
import camera2.ExposureMode
import camera2.FlashMode
import camera2.LensFacing
import camera2.SensorOrientation
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.common.InputImage
import events.AnalysisEvent
import events.ResultsEvent
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.TextureRegistry
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.camera.CalibrationStatus
import model.CameraCharacteristicsInfo
import app.camera.CameraPreview
import app.camera.CameraSettings
import app.camera.HardwareLevel
import reader.CropRect
import reader.Reader
import reader.ResultListener
import reader.ScanInput
import reader.ScanResult
import types.InputType
import types.ReaderFormat
import lantatix.YuvToRgbConverter

/**
 * One object fills five callback roles: method handler, event stream handler, permission result
 * listener, frame analyzer and orientation listener, so all of them share the fields below.
 */
class CameraHandler(
    private val activity: Activity,
    private val textureRegistry: TextureRegistry,
    private val context: Context
) : OrientationEventListener(context), MethodChannel.MethodCallHandler, EventChannel.StreamHandler,
    PluginRegistry.RequestPermissionsResultListener, ImageAnalysis.Analyzer {
    /**
     * Set by each bindUseCases and cleared by stopCamera; a null value makes sendCameraInfo answer
     * null and startImageStream answer an error.
     */
    private var camera: androidx.camera.core.Camera? = null
    private var cameraSelector: CameraSelector? = null
    /**
     * Created fresh by each startCamera and set to null by stopCamera; it holds the active
     * settings, texture id, preview size and characteristics that callers read back as a map.
     */
    private var cameraState: CameraPreview? = null
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * The texture the preview currently draws into; a new start replaces it and releases the
     * previous one.
     */
    private var textureEntry: TextureRegistry.SurfaceTextureEntry? = null
    private var preview: Preview? = null
    private var imageCapture: ImageCapture? = null
    private var imageAnalysis: ImageAnalysis? = null
    /**
     * Assigned in onCameraProviderReady before the first bind; buildPreview reads it, so any bind
     * before startCamera throws UninitializedPropertyAccessException.
     */
    private lateinit var surfaceProvider: Preview.SurfaceProvider
    /**
     * Holds the raw device orientation in degrees from onOrientationChanged, not a Surface
     * rotation constant; bindUseCases copies it into cameraState.sensorRotationDegrees.
     */
    private var rotation = 0
    /**
     * Decides whether bindUseCases adds the analysis use case; stopCamera leaves it unchanged, so
     * a later start keeps streaming if it was on.
     */
    private var imageStreamActive = false
    /**
     * The most recent frame handed to analyze; only closeImageProxy closes it.
     */
    private var latestImage: ImageProxy? = null
    /**
     * An RGB copy of one frame, filled only while null and cleared by closeBitmap;
     * runCustomAnalysis scans this copy.
     */
    private var latestBitmap: Bitmap? = null
    private var eventSink: EventChannel.EventSink? = null
    /**
     * One-shot listener bound to the pending requestPermissions result; onRequestPermissionsResult
     * forwards to it.
     */
    private var permissionListener: PluginRegistry.RequestPermissionsResultListener? = null
    private var cameraConfig: CameraSettings? = null
    /**
     * Copy-on-write because method calls change it on the main thread while analyzeImage iterates
     * it on a background dispatcher; every add path keeps at most one reader per ReaderFormat
     * type.
     */
    private val analyzers = CopyOnWriteArrayList<Reader>()

    init {
        cameraConfig = CameraSettings(
            FlashMode.FLASH_AUTO,
            ExposureMode.AUTO,
            0.0f,
            LensFacing.LENS_FACING_BACK,
            SensorOrientation.SENSORS,
            AspectRatio.RATIO_4_3
        )
        // Starts orientation callbacks as soon as the handler is built, so rotations reach use
        // cases bound later.
        enable()
    }

    /**
     * Rebuilds cameraState.cameraCharacteristics from the Camera2 characteristics of the bound
     * camera, so it requires a non-null cameraState. Zoom limits come from the zoom LiveData
     * value, which can still be null right after binding and then leaves both limits null. A
     * missing calibration value is passed to fromValue as 0.
     */
    private fun applyFocusInfo(camera: androidx.camera.core.Camera) {
        val cameraState = cameraState!!
        cameraState.cameraCharacteristics = CameraCharacteristicsInfo()
        cameraState.cameraCharacteristics!!.apply {
            val camera2Info = Camera2CameraInfo.extractCameraCharacteristics(camera.cameraInfo)
            minimumFocusDistance =
                camera2Info.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)
            hyperfocalDistance =
                camera2Info.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE)
            focalLengths = camera2Info.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
            hardwareLevel = HardwareLevel.fromValue(
                camera2Info.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
            )
            val zoomState = camera.cameraInfo.zoomState.value
            minZoom = zoomState?.minZoomRatio
            maxZoom = zoomState?.maxZoomRatio
            calibrationStatus = CalibrationStatus.fromValue(
                camera2Info.get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION)
                    ?: 0
            )
        }
    }

    /**
     * Answers null until both a bound camera and a state exist, so callers can poll before a start
     * without an error.
     */
    private fun sendCameraInfo(result: MethodChannel.Result) {
        result.success(if (camera != null && cameraState != null) cameraState!!.toMap() else null)
    }

    /**
     * Lists only the settings that need a rebind; flash mode is left out because setCameraConfig
     * applies it to the bound use cases in place.
     */
    private fun isConfigChanged(a: CameraSettings, b: CameraSettings): Boolean {
        if (a.sensorOrientation != b.sensorOrientation) return true
        if (a.exposureMode != b.exposureMode) return true
        if (a.focusDistance != b.focusDistance) return true
        if (a.lensFacing != b.lensFacing) return true
        return a.aspectRatio != b.aspectRatio
    }

    /**
     * Answers asynchronously: the result is completed in onCameraProviderReady once the provider
     * future resolves on the main thread.
     */
    fun startCamera(call: MethodCall, result: MethodChannel.Result) {
        val executor = ContextCompat.getMainExecutor(activity)
        val cameraProviderFuture = ProcessCameraProvider.getInstance(
            activity
        )
        cameraProviderFuture.addListener(
            Runnable { onCameraProviderReady(cameraProviderFuture, call, result, executor) },
            ContextCompat.getMainExecutor(activity)
        )
    }

    private fun onCameraProviderReady(
        cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
        call: MethodCall,
        result: MethodChannel.Result,
        executor: Executor
    ) {
        // Each start discards earlier state; settings come from the "config" argument or, when it
        // is absent, from CameraPreview's own defaults.
        cameraState = CameraPreview()
        cameraProvider = cameraProviderFuture.get()
        val textureEntry = textureRegistry.createSurfaceTexture()
        cameraState!!.textureId = textureEntry.id()
        val map = call.argument<Map<String, Any>?>("config")
        map?.let { cameraState!!.settings = CameraSettings.fromMap(it) }
        // The provider captures this start's texture entry, so later rebinds from setCameraConfig
        // or startImageStream keep drawing into the same texture until the next start.
        surfaceProvider = Preview.SurfaceProvider { request ->
            provideSurface(textureEntry, executor, request)
        }
        bindUseCases()
        // The texture of an earlier start is released once the rebind has let go of it.
        this.textureEntry?.release()
        this.textureEntry = textureEntry
        // Answers with the state map, which now carries the new texture id and the preview size
        // set during the bind.
        sendCameraInfo(result)
    }

    /**
     * Sizes the texture buffer to the resolution CameraX asks for before wrapping it in a Surface,
     * so frames fill the Flutter texture without scaling. For example, a request of 1440 x 1080
     * gives a buffer of the same size.
     */
    private fun provideSurface(
        textureEntry: TextureRegistry.SurfaceTextureEntry,
        executor: Executor,
        request: SurfaceRequest
    ) {
        val size = request.resolution
        val texture = textureEntry.surfaceTexture()
        texture.setDefaultBufferSize(size.width, size.height)
        request.provideSurface(Surface(texture), executor) { result ->
            onSurfaceResult(
                result
            )
        }
        Log.d("PLACAS _WEB", "SURFACE (" + size.width + " X " + size.height + ")")
    }

    private fun onSurfaceResult(result: SurfaceRequest.Result) {}

    /**
     * Removes every reader of the given type. A missing argument or a type with no reader also
     * answers null, the same as a successful removal.
     */
    private fun removeAnalyzer(call: MethodCall, result: MethodChannel.Result) {
        val a = call.argument<Int>("tipoAnalise")
        if (a != null) {
            val type = ReaderFormat.fromValue(a)
            if (analyzers.any { it.type == type }) {
                try {
                    analyzers.removeAll { it.type == type }
                    result.success(null)
                } catch (e: Exception) {
                    result.error("001", "Falha ao remover o analisador", "")
                }
                return
            }
        }

        result.success(null)
    }

    private fun requestCameraPermission(result: MethodChannel.Result) {
        permissionListener =
            PluginRegistry.RequestPermissionsResultListener { requestCode, permissions, grantResults ->
                onPermissionResult(result, this, requestCode, permissions, grantResults)
            }
        // Request code 0 must match the check in onPermissionResult, which handles only that code.
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), 0)
    }

    private fun onPermissionResult(
        result: MethodChannel.Result,
        handler: CameraHandler,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean {
        // Other request codes return false so other listeners in the plugin registry can take
        // them.
        if (requestCode == 0) {
            // An interrupted request delivers empty result arrays
            result.success(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            // Clearing the listener makes later permission results fall through to false.
            handler.permissionListener = null
            return true
        }
        return false
    }

    /**
     * With a crop rect, converts the whole frame to RGB, crops it to the rect scaled to the bitmap
     * size, and passes rotation 0, so the cropped image keeps the sensor's orientation. Without
     * one, or when building the crop fails, hands the raw media image to ML Kit with the frame's
     * rotation degrees.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private fun toVisionInput(imageProxy: ImageProxy, reader: Reader): ScanInput {
        var image: InputImage
        if (reader.cropRect != null) {
            try {
                // criando a imagem inteira.
                val bitmap = imageToBitmap(imageProxy);
                // recortando a imagem
                val croppedBitmap = cropBitmap(
                    bitmap, reader.cropRect!!.scaleTo(
                        SizeF(
                            bitmap.width.toFloat(),
                            bitmap.height.toFloat()
                        )
                    )
                );
                // criando a imagem para analisar
                image = InputImage.fromBitmap(croppedBitmap, 0);
            } catch (e: Exception) {
                // se não conseguir criar a imagem que será analisada
                // tenta ao menos análisar a imagem inteira.
                e.printStackTrace();
                image = InputImage.fromMediaImage(
                    imageProxy.image!!,
                    imageProxy.imageInfo.rotationDegrees
                );
            }
        } else {
            image =
                InputImage.fromMediaImage(imageProxy.image!!, imageProxy.imageInfo.rotationDegrees);
        }
        return ScanInput(InputType.MLKIT_INPUT_IMAGE, image);
    }

    /**
     * Runs a single scan with a reader built just for this call and not added to the list.
     * latestImage only gates the call; the pixels come from latestBitmap. A missing "tipoAnalise"
     * throws out of the handler instead of answering with an error.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private fun runCustomAnalysis(call: MethodCall, result: MethodChannel.Result) {
        if (latestImage == null) {
            result.error("001", "Não há imagens disponíveis para a análise", "")
            return
        }
        val tipoAnalise = call.argument<Int>("tipoAnalise")
        val cropRect: Map<String, Any>? = call.argument<Map<String, Any>?>("cropRect")
        var rect: CropRect? = null
        if (cropRect != null) {
            rect = CropRect.fromMap(cropRect)
        }
        if (tipoAnalise == null) {
            throw Exception("Tipo de análise inválido")
        }
        val type = ReaderFormat.fromValue(tipoAnalise)
        val reader = Reader.create(
            context,
            type,
            call.argument<Map<String, Any>?>("args"),
            rect
        )

        // With no bitmap captured yet, the answer is null rather than an error.
        var image: Bitmap? = latestBitmap
        if (image != null) {
            if (reader.cropRect != null) {
                image = cropBitmap(
                    image,
                    reader.cropRect!!.scaleTo(SizeF(image.width.toFloat(), image.height.toFloat()))
                )
            }

            // The listener overload of scan completes the result later, with exactly one of
            // success, error or cancellation.
            reader.scan(ScanInput(InputType.BITMAP, image), object : ResultListener {
                override fun onResult(visionDataList: List<ScanResult>) {
                    result.success(AnalysisPayload(type, ArrayList(visionDataList)).toMap())
                }

                override fun onError(exception: Exception) {
                    result.error("001", "Falha ao analisar: $exception", "")
                }

                override fun onCancelled() {
                    result.error("001", "Análise cancelada", "")
                }
            })
        } else {
            result.success(null)
        }
    }

    /**
     * Without a started camera, answers the defaults of a new CameraPreview and stores nothing.
     * Otherwise it either applies the flash in place or rebinds, and then answers with the stored
     * state.
     */
    private fun setCameraConfig(call: MethodCall, result: MethodChannel.Result) {
        val cameraState = if (cameraState != null) {
            val configArgument: Map<String, Any>? = call.argument<Map<String, Any>?>("config")
            if (configArgument == null)
                throw Exception("Configuração Inválida!")
            val config = CameraSettings.fromMap(configArgument)
            val configChanged = isConfigChanged(cameraState!!.settings, config)
            // The settings are stored before any rebind because bindUseCases and the build methods
            // read cameraState.settings, not the parsed config.
            cameraState!!.settings = config
            if (!configChanged) {
                // flashModeToInt reads cameraState.settings, which already hold the new config at
                // this point, so the new flash mode is applied without a rebind.
                imageCapture!!.setFlashMode(flashModeToInt(config.flashMode))

                when (config.flashMode) {
                    FlashMode.TORCH -> camera?.cameraControl?.enableTorch(true)
                    else -> camera?.cameraControl?.enableTorch(false)
                }
            } else {
                bindUseCases()
            }
            cameraState!!
        } else {
            CameraPreview()
        }
        result.success(cameraState.toMap())
    }

    @Suppress("UNCHECKED_CAST")
    private fun setFocusDistance(builder: ExtendableBuilder<*>, focusDistance: Float) {
        // Turns autofocus off and forces a fixed LENS_FOCUS_DISTANCE, in diopters, on the preview
        // request. buildPreview calls this only for ExposureMode.MANUAL.
        val extender = Camera2Interop.Extender(builder as ExtendableBuilder<Any>)
        extender.setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
        extender.setCaptureRequestOption(CaptureRequest.LENS_FOCUS_DISTANCE, focusDistance)
    }

    /**
     * Needs a bound camera. The flag is set before the rebind so that bindUseCases builds and
     * binds the analysis use case; the answer is the refreshed state map.
     */
    private fun startImageStream(result: MethodChannel.Result, call: MethodCall) {
        try {
            if (camera != null) {
                imageStreamActive = true
                bindUseCases()
                sendCameraInfo(result)
            } else {
                result.error("", "Falha ao iniciar image stream!", null)
            }
        } catch (e: Exception) {
            result.error("", e.message, null)
        }
    }

    /**
     * Clears the readers as well, so they must be added again after the stream restarts. With no
     * analysis bound it only answers null.
     */
    private fun stopImageStream(result: MethodChannel.Result) {
        if(imageAnalysis != null) {
            cameraProvider?.unbind(imageAnalysis!!)
            imageAnalysis = null
            analyzers.clear();
            imageStreamActive = false
            bindUseCases()

        }
        result.success(null)
    }

    private fun takePicture(call: MethodCall, result: MethodChannel.Result) {
        // Without a path, the picture goes to one fixed cache file that each such capture
        // overwrites; the answer is the path used.
        var imagePath: String? = call.argument<String?>("imagePath")
        if(imagePath == null) {
            imagePath = ( activity.cacheDir.absolutePath + "/CAP_TEMP.jpg")
        }
        try {
            val file = File(imagePath)
            // When no camera was started, imageCapture is null; the resulting exception is caught
            // below and answered as "002".
            imageCapture!!.takePicture(
                ImageCapture.OutputFileOptions.Builder(file).build(),
                ContextCompat.getMainExecutor(activity),
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                        // The shutter sound plays only after the file is saved, and the player
                        // releases itself when playback ends.
                        val player: MediaPlayer = MediaPlayer.create(getActivity(), Sounds.shutter)
                        player.setOnCompletionListener { it.release() }
                        player.start()
                        result.success(imagePath)
                    }

                    override fun onError(exception: ImageCaptureException) {
                        result.error("001", "Falha ao tirar a foto: " + exception.message, "")
                    }
                })
        } catch (e: Exception) {
            result.error("002", "Falha ao tirar a foto: " + e.message, "")
        }
    }

    /**
     * x and y are fractions of the preview, 0 to 1; a missing value becomes 0, the top-left edge.
     * The factory uses the same width and height, so the point is normalised back. For example, a
     * 1080 x 1440 preview with x 0.5 and y 0.25 gives (540, 360), which maps to (0.5, 0.25).
     */
    private fun tapToFocus(call: MethodCall, result: MethodChannel.Result) {
        val factory = SurfaceOrientedMeteringPointFactory(
            cameraState!!.previewSize!!.width
                .toFloat(), cameraState!!.previewSize!!.height.toFloat()
        )
        val x = call.argument<Double?>("x")?.toFloat() ?: 0f
        val y = call.argument<Double?>("y")?.toFloat() ?: 0f
        val point = factory.createPoint(
            x * cameraState!!.previewSize!!.width,
            y * cameraState!!.previewSize!!.height
        )
        val cameraControl = camera!!.cameraControl
        val action: FocusMeteringAction.Builder = FocusMeteringAction.Builder(
            point, FocusMeteringAction.FLAG_AF
        )
        // Keeps the focus locked on the point until the next metering action instead of returning
        // to continuous focus.
        action.disableAutoCancel()
        cameraControl.startFocusAndMetering(action.build())
        result.success(null)
    }

    /**
     * The use-case fields are cleared only after unbindAll succeeds; an exception is logged and
     * swallowed, and the old values stay.
     */
    private fun unbindCamera() {
        if (cameraProvider == null) return
        try {
            cameraProvider!!.unbindAll()
            imageAnalysis = null
            imageCapture = null
            preview = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Allocates a new converter and a full-size ARGB bitmap on every call; the frame's Media image
     * must still be open.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private fun imageToBitmap(image: ImageProxy): Bitmap {
        val converter = YuvToRgbConverter(context)
        val bitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
        converter.convertToBitmap(image.image!!, bitmap)
        return bitmap
    }

    private fun addAnalyzer(call: MethodCall, result: MethodChannel.Result) {
        try {
            val a = call.argument<Int>("tipoAnalise")
            val cropRectData =
                call.argument<Map<String, Any?>?>("cropRect")
            val rect =
                if (cropRectData != null) CropRect.fromMap(cropRectData) else null
            if (a == null) {
                throw Exception("Tipo de análise inválido")
            }
            val analyzer =
                Reader.create(
                    context,
                    ReaderFormat.fromValue(a),
                    call.argument("args"),
                    rect
                )

            // If a reader of the same type exists, the new one with its crop and args is dropped
            // and the call still answers success.
            if (analyzers.all { it.type != analyzer.type }) {
                analyzers.add(analyzer)
            }
            result.success(null)
        } catch (e: Exception) {
            // Every failure, including a missing type, is answered as error "001".
            result.error("001", "Falha ao adicionar o analisador $e", "")
        }
    }

    /**
     * Works on a snapshot of the readers, so list changes made during a frame apply from the next
     * frame. A failing reader is logged and skipped, and the rest still report. A failure outside
     * a scan, such as a crop outside the bitmap, ends the frame with no results event. The frame
     * is not closed here; closing it is left to closeImageProxy.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private suspend fun analyzeImage(imageProxy: ImageProxy) {
        try {
            val analyzers = analyzers.toList()
            latestImage = imageProxy
            // The bitmap is refilled only after closeBitmap has cleared it, so runCustomAnalysis
            // works on one stable frame in between.
            if (latestBitmap == null) {
                latestBitmap = imageToBitmap(imageProxy);
                Handler(Looper.getMainLooper()).post {
                    postImageAvailableEvent()
                }
            }
            // Events go through the main looper because Flutter event sinks must be called on the
            // platform thread.
            Handler(Looper.getMainLooper()).post { postImageAvailableEvent() }
            val results = ArrayList<AnalysisPayload>()
            for (analyzer in analyzers) {
                // Ribbon detection always receives an RGB bitmap, cropped when it has a rect;
                // every other type gets an ML Kit input from toVisionInput.
                val vdata: ScanInput = if(analyzer.type == ReaderFormat.COR_RIBBON_DETECTION) {
                    var bitmap = imageToBitmap(imageProxy)
                    if (analyzer.cropRect != null) {
                        // recortando a imagem
                        bitmap =
                            cropBitmap(
                                bitmap,
                                analyzer.cropRect!!.scaleTo(
                                    SizeF(
                                        bitmap.width.toFloat(),
                                        bitmap.height.toFloat()
                                    )
                                )
                            )
                    }
                    ScanInput(InputType.BITMAP, bitmap)
                } else {
                    toVisionInput(imageProxy, analyzer)
                }
                try {
                    val data = analyzer.scan(
                        vdata
                    )
                    results.add(AnalysisPayload(analyzer.type, data))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // One results event is sent per frame, with an empty list when no readers are
            // registered.
            Handler(Looper.getMainLooper()).post { sendAnalysisResults(results) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both event helpers do nothing while no Dart listener is attached.
     */
    private fun postImageAvailableEvent() {
        val event = AnalysisEvent(EventType.ImageAvailable)
        eventSink?.success(event.toMap())
    }

    private fun sendAnalysisResults(resultados: ArrayList<AnalysisPayload>) {
        val event = ResultsEvent(resultados)
        eventSink?.success(event.toMap())
    }

    private fun applyZoom(call: MethodCall, result: MethodChannel.Result) {
        val zoomFactor = call.argument<Double?>("zoomFactor")?.toFloat() ?: 0f
        // Throws if no camera is bound, since camera is dereferenced with !!.
        val cameraControl = camera!!.cameraControl
        val zoomStateLiveData = camera!!.cameraInfo.zoomState
        val minZoom = zoomStateLiveData.value!!.minZoomRatio
        val maxZoom = zoomStateLiveData.value!!.maxZoomRatio

        // zoomFactor is a ratio, not a linear 0..1 value. With a range of 1.0 to 8.0, a value of
        // 0.5 or a missing argument (0) is ignored without changing zoom; both answer null.
        if(zoomFactor < minZoom || zoomFactor > maxZoom )
            return result.success(null)

        // The zoom future is not awaited; the call answers before the zoom takes effect.
        cameraControl.setZoomRatio(zoomFactor)
        print(zoomFactor)
        result.success(null)
    }

    /**
     * Requires cameraProvider, cameraState and surfaceProvider to be set. It unbinds first, so the
     * old use cases let go of their surface. It binds the selector alone, builds the use cases,
     * then binds them together and refreshes characteristics, torch and preview size.
     */
    private fun bindUseCases() {
        unbindCamera()
        val lifecycleOwner = activity as LifecycleOwner
        // A null cameraState selects the default back camera, though the steps below still need a
        // state.
        cameraSelector = if (cameraState == null) CameraSelector.DEFAULT_BACK_CAMERA else if (cameraState!!.settings.lensFacing == LensFacing.LENS_FACING_BACK) CameraSelector.Builder().requireLensFacing(
            CameraSelector.LENS_FACING_BACK
        ).build() else CameraSelector.Builder().requireLensFacing(
            CameraSelector.LENS_FACING_FRONT
        ).build()

        // Binding with no use cases only resolves the camera for the selector; the bind below
        // replaces it.
        camera = cameraProvider!!.bindToLifecycle(lifecycleOwner, cameraSelector!!)
        buildPreview()
        buildImageCapture()

        if (imageStreamActive) {
            buildImageAnalysis()
        } else {
            imageAnalysis = null
        }
        if (imageAnalysis != null) {
            camera = cameraProvider!!.bindToLifecycle(
                lifecycleOwner, cameraSelector!!, preview!!, imageCapture!!,
                imageAnalysis!!
            )
        } else {
            camera =
                cameraProvider!!.bindToLifecycle(lifecycleOwner, cameraSelector!!, preview!!, imageCapture!!)
        }

        // Characteristics are read again on each bind because the lens can change with lensFacing.
        applyFocusInfo(camera!!)

        // The torch is switched here since ImageCapture's flash modes have no torch setting.
        when (cameraState!!.settings.flashMode) {
            FlashMode.TORCH -> camera?.cameraControl?.enableTorch(true)
            else -> camera?.cameraControl?.enableTorch(false)
        }

        // Available only once the preview is bound, which is why it is read after bindToLifecycle.
        val size = preview!!.attachedSurfaceResolution!!
        // A sensor rotation of 90 or 270 leaves 90 here, which swaps the sides. For example, a 1440
        // x 1080 surface becomes a previewSize of 1080 x 1440.
        val sidewaysDegrees = camera!!.cameraInfo.sensorRotationDegrees % 180
        val dimensions =
            if (sidewaysDegrees == 0) doubleArrayOf(size.width.toDouble(), size.height.toDouble()) else doubleArrayOf(
                size.height.toDouble(),
                size.width.toDouble()
            )

        // Stores the raw orientation degrees kept by onOrientationChanged, not the sensor
        // rotation.
        cameraState!!.sensorRotationDegrees = rotation
        cameraState!!.previewSize = Size(
            dimensions[0].roundToInt(),
            dimensions[1].roundToInt()
        )
    }

    /**
     * Chooses a portrait target when sensorOrientation is PORTRAIT or SENSORS and a landscape one
     * otherwise. For example, RATIO_4_3 with any other orientation gives 1440 x 1080. Frames
     * arrive on the main executor, and analyze hands them off at once.
     */
    @SuppressLint("RestrictedApi", "UnsafeOptInUsageError")
    private fun buildImageAnalysis(): ImageAnalysis {
        val builder = ImageAnalysis.Builder()
        val settings = cameraState!!.settings
        if (settings.aspectRatio == AspectRatio.RATIO_16_9) {
            builder.setTargetResolution(
                if (settings.sensorOrientation == SensorOrientation.PORTRAIT || settings.sensorOrientation == SensorOrientation.SENSORS) Size(
                    1080, 1920
                ) else Size(1920, 1080)
            )
        } else {
            builder.setTargetResolution(
                if (settings.sensorOrientation == SensorOrientation.PORTRAIT || settings.sensorOrientation == SensorOrientation.SENSORS) Size(
                    1080, 1440
                ) else Size(1440, 1080)
            )
        }
        // need test 0, 180
        builder.setTargetRotation(Surface.ROTATION_0)
        imageAnalysis = builder.build()
        imageAnalysis!!.setAnalyzer(ContextCompat.getMainExecutor(activity), this)
        return imageAnalysis!!
    }

    /**
     * TORCH is mapped to FLASH_MODE_ON for stills; the torch light itself is switched in
     * bindUseCases.
     */
    private fun buildImageCapture(): ImageCapture {
        val builder = ImageCapture.Builder()
        val aspectRatio = cameraState!!.settings.aspectRatio
        if (aspectRatio == AspectRatio.RATIO_16_9) {
            builder.setTargetAspectRatio(androidx.camera.core.AspectRatio.RATIO_16_9)
        } else {
            builder.setTargetAspectRatio(androidx.camera.core.AspectRatio.RATIO_4_3)
        }
        builder.setFlashMode(
            when (cameraState!!.settings.flashMode) {
                FlashMode.FLASH_AUTO -> ImageCapture.FLASH_MODE_AUTO
                FlashMode.FLASH_ON -> ImageCapture.FLASH_MODE_ON
                FlashMode.TORCH -> ImageCapture.FLASH_MODE_ON
                FlashMode.FLASH_OFF -> ImageCapture.FLASH_MODE_OFF
            }
        )
        builder.setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
        imageCapture = builder.build()
        return imageCapture!!
    }

    /**
     * Uses the same size table as buildImageAnalysis, so preview and analysis frames ask for
     * matching shapes. Only ExposureMode.MANUAL fixes the focus distance.
     */
    @SuppressLint("RestrictedApi")
    private fun buildPreview(): Preview {
        val builder = Preview.Builder()
        val settings = cameraState!!.settings
        builder.setTargetResolution(if (settings.aspectRatio == AspectRatio.RATIO_16_9) {
            if (settings.sensorOrientation == SensorOrientation.PORTRAIT || settings.sensorOrientation == SensorOrientation.SENSORS) Size(
                1080, 1920
            ) else Size(1920, 1080)
        } else {
            if (settings.sensorOrientation == SensorOrientation.PORTRAIT || settings.sensorOrientation == SensorOrientation.SENSORS) Size(
                1080, 1440
            ) else Size(1440, 1080)
        })
        if (cameraState!!.settings.exposureMode == ExposureMode.MANUAL) {
            setFocusDistance(builder, cameraState!!.settings.focusDistance)
        }
        // Attaching the stored surfaceProvider makes the preview draw into the texture from the
        // latest start.
        preview = builder.build().also { it.setSurfaceProvider(surfaceProvider) }
        return preview!!
    }

    /**
     * Clears the stored copy so the next analyzed frame refills it and posts ImageAvailable again;
     * ImageUnavailable is sent at once.
     */
    private fun closeBitmap(call: MethodCall, result: MethodChannel.Result) {
        latestBitmap = null;
        result.success(null)
        val event = AnalysisEvent(EventType.ImageUnavailable)
        eventSink?.success(event.toMap())
    }

    private fun closeImageProxy(call: MethodCall, result: MethodChannel.Result) {
        // The field keeps the closed proxy, so runCustomAnalysis still passes its null check and
        // works from latestBitmap.
        latestImage?.close();
        result.success(null)
    }

    /**
     * Replaces the whole reader list. When one type is listed more than once, the first entry is
     * kept. The list is cleared before parsing, so a failure partway leaves only the readers added
     * before it and answers "002".
     */
    @Suppress("UNCHECKED_CAST")
    private fun configureAnalyzers(call: MethodCall, result: MethodChannel.Result) {
        try {
            val request: Map<String, Any>? = call.argument<Map<String, Any>>("request")
            if (request != null) {
                val analyzerList: List<Map<String, Any?>> = request.get("analises") as List<Map<String, Any?>>
                // Limpar a lista existente de analisadores
                analyzers.clear()

                // Criar novos analisadores e adicioná-los à lista
                analyzerList.forEach { analyzerMap ->
                    val a = analyzerMap.get("tipoAnalise") as Int?
                    val cropRectData =  analyzerMap.get("cropRect") as Map<String, Any?>?
                    val rect = if (cropRectData != null) CropRect.fromMap(cropRectData) else null
                    if (a == null) {
                        throw Exception("Tipo de análise inválido")
                    }

                    val analyzer = Reader.create(
                        context,
                        ReaderFormat.fromValue(a),
                        analyzerMap.get("args") as Map<String, Any?>?,
                        rect
                    )

                    val existingAnalyzer = analyzers.filter { it.type == analyzer.type }
                    if (existingAnalyzer.isEmpty()) {
                        analyzers.add(analyzer)
                    }
                }
                result.success(null)
            } else {
                result.error("001", "Solicitação Incorreta!", null)
            }
        } catch (e: Exception) {
            result.error("002", "Falha ao configurar o analisadores $e", null)
        }
    }

    /**
     * Edges are rounded, with .5 rounding up; a rect of left 10.4 and width 99.5 crops from x 10
     * with width 100. Bitmap.createBitmap throws if the rounded rect leaves the bitmap or has zero
     * size.
     */
    private fun cropBitmap(bitmap: Bitmap, rect: RectF): Bitmap {
        return Bitmap.createBitmap(
            bitmap,
            rect.left.roundToInt(),
            rect.top.roundToInt(),
            rect.width().roundToInt(),
            rect.height().roundToInt(),
        )
    }

    /**
     * Used by the capture callback, whose anonymous object cannot reach the private activity field
     * by name.
     */
    fun getActivity(): Activity {
        return activity
    }

    fun flashModeToInt(flashMode: FlashMode): Int {
        // The current camera settings decide the mode, not the argument
        return when (cameraState!!.settings.flashMode) {
            FlashMode.FLASH_AUTO -> ImageCapture.FLASH_MODE_AUTO
            FlashMode.FLASH_ON -> ImageCapture.FLASH_MODE_ON
            FlashMode.FLASH_OFF -> ImageCapture.FLASH_MODE_OFF
            FlashMode.TORCH -> ImageCapture.FLASH_MODE_ON
        }
    }

    /**
     * Releases the texture and drops camera, provider and state, so startCamera must run again
     * before any call that needs them; readers and the stream flag are kept.
     */
    fun stopCamera(result: MethodChannel.Result) {
        cameraProvider?.unbindAll()
        camera?.cameraInfo?.torchState?.removeObservers(activity as LifecycleOwner)
        textureEntry?.release()
        camera = null
        textureEntry = null
        cameraProvider = null
        // A later setCameraConfig finds no started camera, as before startCamera.
        cameraState = null
        result.success(null)
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(image: ImageProxy) {
        CoroutineScope(Dispatchers.Default).launch { analyzeImage(image) }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // Method names are matched exactly; any other name answers notImplemented.
        when (call.method) {
            "startCamera" -> startCamera(call, result)
            "stopCamera" -> stopCamera(result)
            "cameraInfo" -> sendCameraInfo(result)
            "setCameraConfig" -> setCameraConfig(call, result)
            "tapToFocus" -> tapToFocus(call, result)
            "startImageStream" -> startImageStream(result, call)
            "stopImageStream" -> stopImageStream(result)
            "applyZoom" -> applyZoom(call, result)
            "addAnalyzer" -> addAnalyzer(call, result)
            "configureAnalyzers" -> configureAnalyzers(call, result)
            "removeAnalyzer" -> removeAnalyzer(call, result)
            "closeBitmap" -> closeBitmap(call, result)
            "closeImageProxy" -> closeImageProxy(call, result)
            "takePicture" -> takePicture(call, result)
            "requestPermissions" -> requestCameraPermission(result)
            "runCustomAnalysis" -> runCustomAnalysis(call, result)
            else -> result.notImplemented()
        }
    }


    /**
     * Maps the device angle to a Surface rotation for every bound use case; for example, 100
     * degrees falls in 45..134 and gives ROTATION_270. An unknown orientation of -1 falls to
     * ROTATION_0.
     */
    override fun onOrientationChanged(orientation: Int) {
        // Monitors orientation values to determine the target rotation value
        val rotation: Int

        if (orientation in 45..134) {
            rotation = Surface.ROTATION_270 // 3
        } else if (orientation in 135..224) {
            rotation = Surface.ROTATION_180 // 2
        } else if (orientation in 225..314) {
            rotation = Surface.ROTATION_90 // 1
        } else {
            rotation = Surface.ROTATION_0 // 0
        }

        this.rotation = orientation
        if (imageAnalysis != null) imageAnalysis!!.setTargetRotation(rotation)

        if (imageCapture != null) imageCapture!!.setTargetRotation(rotation)

        if (preview != null) preview!!.setTargetRotation(rotation)
    }

    /**
     * Returns false when no permission request is pending, so the result is left to other
     * listeners.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        val listener = permissionListener
        return listener != null && listener.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
