// Stand-in for the phone's Google Play services, a host program that this machine lacks: it is present
// (GoogleApiAvailability answers SUCCESS), and ModuleInstall hands the app this stand-in's
// ModuleInstallClient, which downloads optional modules as Play services would: in a few steps over about
// a second, off the main thread, reporting progress to the request's listener, after which the module
// counts as installed. The phone starts each run without any module. The text recognition module holds
// the tesseract English data that the text stand-in reads, so a module is as large as that file.
package standin

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.common.api.internal.ApiKey
import com.google.android.gms.common.moduleinstall.InstallStatusListener
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse.AvailabilityStatus
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallClient
import com.google.android.gms.common.moduleinstall.ModuleInstallIntentResponse
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate.InstallState
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object PlayServices : ModuleInstallClient {
    /** The features of the installed modules. */
    private val installed = ConcurrentHashMap.newKeySet<String>()
    private val listeners = ConcurrentHashMap.newKeySet<InstallStatusListener>()
    private val sessions = AtomicInteger()
    private const val STEPS = 4

    /** A new phone: Play services without any optional module. */
    fun declare() {
        installed.clear()
        listeners.clear()
    }

    override fun areModulesAvailable(vararg apis: OptionalModuleApi): Task<ModuleAvailabilityResponse> {
        val available = features(apis.asList()).all { it in installed }
        val status = if (available) AvailabilityStatus.STATUS_ALREADY_AVAILABLE else AvailabilityStatus.STATUS_READY_TO_DOWNLOAD
        return Tasks.forResult(ModuleAvailabilityResponse(available, status))
    }

    override fun installModules(request: ModuleInstallRequest): Task<ModuleInstallResponse> {
        val modules = features(request.apis)
        if (modules.all { it in installed }) return Tasks.forResult(ModuleInstallResponse(0, true))
        val session = sessions.incrementAndGet()
        val listener = request.listener
        listener?.let(listeners::add)
        val executor = request.listenerExecutor ?: Executor { Handler(Looper.getMainLooper()).post(it) }
        val report = { state: Int, downloaded: Long?, size: Long? ->
            if (listener != null && listener in listeners) {
                val update = ModuleInstallStatusUpdate(session, state, downloaded, size, 0)
                executor.execute { listener.onInstallStatusUpdated(update) }
            }
        }
        Thread({
            val size = moduleSize()
            for (step in 1..STEPS) {
                Thread.sleep(1000L / STEPS)
                report(InstallState.STATE_DOWNLOADING, size * step / STEPS, size)
            }
            installed.addAll(modules)
            report(InstallState.STATE_COMPLETED, null, null)
        }, "module download").apply { isDaemon = true }.start()
        return Tasks.forResult(ModuleInstallResponse(session))
    }

    override fun unregisterListener(listener: InstallStatusListener): Task<Boolean> = Tasks.forResult(listeners.remove(listener))

    /**
     * Deferred installs, install intents, module release and the API key all fail with
     * UnsupportedOperationException here, where Play services supports them.
     */
    override fun deferredInstall(vararg apis: OptionalModuleApi): Task<Void> = refuse()

    override fun getInstallModulesIntent(vararg apis: OptionalModuleApi): Task<ModuleInstallIntentResponse> = refuse()

    override fun releaseModules(vararg apis: OptionalModuleApi): Task<Void> = refuse()

    override fun getApiKey(): ApiKey<Api.ApiOptions.NoOptions> = throw UnsupportedOperationException("Not in the Play services stand-in")

    private fun <T> refuse(): Task<T> = Tasks.forException(UnsupportedOperationException("Not in the Play services stand-in"))

    private fun features(apis: List<OptionalModuleApi>) = apis.flatMap { api -> api.optionalFeatures.map { it.name } }

    private fun moduleSize() = File("/usr/share/tesseract-ocr").walk().first { it.name == "eng.traineddata" }.length()
}

/** The phone has Play services. */
@Implements(GoogleApiAvailability::class)
class ShadowPlayServicesAvailability {
    /**
     * Always SUCCESS for any context, where the real class checks the Play services app on the
     * device and can answer a code such as SERVICE_MISSING.
     */
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}

/** ModuleInstall hands the app the stand-in's client. */
@Implements(ModuleInstall::class)
class ShadowModuleInstall {
    companion object {
        @JvmStatic
        @Implementation
        fun getClient(context: Context): ModuleInstallClient = PlayServices
    }
}
