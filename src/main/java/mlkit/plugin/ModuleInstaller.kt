/*
 * Checks whether an optional Google Play services module is present and installs it if not,
 * reporting each outcome to Dart as a map on an event channel. A method call starts the check in a
 * main-thread coroutine and is answered at once, so every later result reaches Dart only through
 * the stored event sink. The check rejects unusable Play services states, then asks the module
 * install client for availability, and otherwise submits an install request whose listener streams
 * progress and the final outcome.
 */
package mlkit.plugin

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.common.moduleinstall.InstallStatusListener
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Serves both channel roles: onMethodCall starts checks, while onListen and onCancel manage the
 * sink that every event passes through.
 */
class ModuleInstaller(
    private val context: Context,
) : EventChannel.StreamHandler,
    MethodChannel.MethodCallHandler {
    /**
     * Public so MlkitPlugin can carry the sink across an activity reattach; while it is null,
     * events are dropped.
     */
    var eventSink: EventChannel.EventSink? = null

    /**
     * Set when a check starts; for an install it is cleared by the listener on a terminal state,
     * not by checkAndInstallIfNeeded.
     */
    private var installing = false

    private suspend fun checkAndInstallIfNeeded(api: OptionalModuleApi) {
        try {
            // A second check while one runs is refused with a plain Exception, so Dart gets a
            // ModuleInstallErrorEvent rather than a not-available event.
            if (installing) {
                throw Exception("Outra verificação já está em andamento!")
            }
            installing = true

            val googlePlayServicesAvailability =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
            // Only the five listed states throw; success and any other code have no branch and
            // fall through to the module check.
            when (googlePlayServicesAvailability) {
                ConnectionResult.SERVICE_MISSING ->
                    throw ModuleInstallException(
                        "Google play services is missing",
                        ErrorType.GOOGLE_PLAY_SERVICES_MISSING,
                    )

                ConnectionResult.SERVICE_UPDATING ->
                    throw ModuleInstallException(
                        "Google play services is downloading. Please try again in a few minutes",
                        ErrorType.GOOGLE_PLAY_SERVICES_UPDATING,
                    )

                ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ->
                    throw ModuleInstallException(
                        "Google play services needs an update",
                        ErrorType.GOOGLE_PLAY_SERVICES_UPDATE_REQUIRED,
                    )

                ConnectionResult.SERVICE_INVALID ->
                    throw ModuleInstallException(
                        "Google play services is invalid",
                        ErrorType.GOOGLE_PLAY_SERVICES_INVALID,
                    )

                ConnectionResult.SERVICE_DISABLED ->
                    throw ModuleInstallException(
                        "Google play services is disabled. Please, enable it.",
                        ErrorType.GOOGLE_PLAY_SERVICES_DISABLED,
                    )
            }

            val moduleInstallClient = ModuleInstall.getClient(context)
            val response = moduleInstallClient.areModulesAvailable(api).await()
            if (response.areModulesAvailable()) {
                sendEvent(
                    ModuleAvailableEvent(
                        "",
                    ).toMap(),
                )
                installing = false
                return
            }

            // Also treated as available; writing the sink directly stays on the main thread
            // because the coroutine runs on Dispatchers.Main.
            if (response.availabilityStatus == ModuleAvailabilityResponse.AvailabilityStatus.STATUS_ALREADY_AVAILABLE) {
                eventSink?.success(
                    ModuleAvailableEvent(
                        "",
                    ).toMap(),
                )
                installing = false
                return
            }
            // The flag stays set after this returns; the install listener clears it.
            installModule(api)
            return
        } catch (e: ModuleInstallException) {
            sendEvent(
                ModuleNotAvailableErrorEvent(
                    e.message ?: e.toString(),
                    e.getErrorType(),
                ).toMap(),
            )
            installing = false
            return
        } catch (e: Exception) {
            sendEvent(
                ModuleInstallErrorEvent(
                    e.message ?: e.toString(),
                ).toMap(),
            )
            installing = false
            return
        }
    }
    /**
     * Submits a request for the single API with a status listener; progress and the final result
     * arrive only through that listener.
     */
    private suspend fun installModule(api: OptionalModuleApi) {
        val moduleInstallClient = ModuleInstall.getClient(context)
        val listener =
            object : InstallStatusListener {
                override fun onInstallStatusUpdated(update: ModuleInstallStatusUpdate) {
                    update.progressInfo?.let { progressInfo ->
                        val currentProgress =
                            100 *
                                progressInfo.bytesDownloaded /
                                progressInfo.totalBytesToDownload
                        sendEvent(
                            ModuleInstallProgressEvent(
                                "",
                                currentProgress.toInt(),
                            ).toMap(),
                        )
                    }

                    // Canceled, completed and failed end the install: the listener unregisters
                    // itself, completed maps to an available event and the other two to an error
                    // event.
                    if (isTerminalStatus(update.installState)) {
                        moduleInstallClient.unregisterListener(this)
                        sendEvent(
                            when (update.installState) {
                                ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED ->
                                    ModuleAvailableEvent(
                                        "",
                                    )

                                else ->
                                    ModuleInstallErrorEvent(
                                        "Falha ao realizar o download do modelo",
                                    )
                            }.toMap(),
                        )
                        // Cleared only here on the install path, so a later check is not refused
                        // as busy once this install has ended.
                        installing = false
                    }
                }

                private fun isTerminalStatus(
                    @ModuleInstallStatusUpdate.InstallState status: Int,
                ) = status == ModuleInstallStatusUpdate.InstallState.STATE_CANCELED ||
                    status ==
                    ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED ||
                    status == ModuleInstallStatusUpdate.InstallState.STATE_FAILED
            }
        val request =
            ModuleInstallRequest
                .newBuilder()
                .addApi(api)
                .setListener(listener)
                .build()
        moduleInstallClient.installModules(request).await()
    }

    /**
     * Posts to the main looper because Flutter event sinks must be called on the platform thread;
     * each call makes a new Handler.
     */
    fun sendEvent(value: Any) {
        Handler(Looper.getMainLooper()).post {
            sendToSink(value)
        }
    }

    /**
     * With no listener attached the value is discarded, not buffered.
     */
    private fun sendToSink(value: Any?) {
        eventSink?.success(value)
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            "checkTextRecognitionAvailability" -> {
                val textRecognitionApi = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                // Replies null before the check runs; availability, progress and errors reach Dart
                // only as events, so any sent before Dart listens are lost.
                result.success(null)
                // Runs on Dispatchers.Main, so checkAndInstallIfNeeded reads and writes the flag
                // on the main thread. The client only names the module, and is closed after.
                CoroutineScope(Dispatchers.Main).launch {
                    checkAndInstallIfNeeded(textRecognitionApi)
                    textRecognitionApi.close()
                }
            }

            else -> result.notImplemented()
        }
    }

    override fun onListen(
        arguments: Any?,
        events: EventChannel.EventSink?,
    ) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        // Clearing the sink turns later events into no-ops until Dart listens again.
        eventSink = null
    }
}
