/*
 * Runs the app's activity and Flutter engine under Robolectric and talks to them as the Dart side
 * would. Everything runs on the test thread: replies and events are delivered only when the main
 * looper is idled, so call, frame and waitFor all go through idleUntil, which idles it in a loop
 * until a condition holds or time runs out. The init block comes before controller, so it runs
 * first and CameraDevice, Speaker and PlayServices are declared before MainActivity starts. close
 * must follow each test to take the activity and CameraX down.
 */
package start

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import br.com.melsanor.ldn_creative_auto.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.CameraDevice
import standin.PlayServices
import standin.Speaker

/**
 * Plays the Dart side of the app: starts MainActivity (Android starts it; here Robolectric), sends
 * method calls on the channels, listens to event channels, answers the permission dialog and lets
 * the camera stand-in deliver frames. Every reply and event is passed to [out].
 */
class DartSide(private val out: (String) -> Unit = ::println) {
    /**
     * kind is "success", "error" or "notImplemented"; for an error, value holds the error code and
     * message holds its message.
     */
    class Reply(val kind: String, val value: Any?, val message: String? = null) {
        override fun toString() = when (kind) {
            "success" -> "success ${render(value)}"
            "error" -> "error $value: $message"
            else -> kind
        }
    }

    init {
        val app = RuntimeEnvironment.getApplication()
        CameraDevice.declareCameras(app)
        Speaker.declare()
        PlayServices.declare()
        // The app runs in its main process, which Android names after the package when the manifest
        // names none, and where it creates the manifest's content providers at start (WorkManager
        // starts through androidx.startup's); Robolectric leaves the name out and creates providers
        // only on first use.
        app.applicationInfo.processName = app.packageName
        // Acquiring a client makes the resolver create the provider now, and it is closed at once
        // because only that creation matters.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            app.contentResolver.acquireContentProviderClient(it.authority)?.close()
        }
    }

    /**
     * setup takes the activity through create, start and resume, so the engine and its plugins are
     * attached before any call.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    /**
     * A getter, so it always follows the current activity's engine.
     */
    private val dart get() = activity.flutterEngine.dartExecutor
    /**
     * One list per channel, so listening to a channel again reuses its list and keeps what it
     * already holds.
     */
    val events = HashMap<String, MutableList<Any?>>()

    /** Sends one call and waits up to [timeoutMs] for its reply (null: none came). */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 30_000): Reply? {
        var reply: Reply? = null
        // The result callbacks run while idleUntil idles the main looper, which is how reply gets
        // set before the wait ends.
        val answer = { r: Reply -> reply = r; out("$channel $method -> $r") }
        dart.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = answer(Reply("success", result))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                answer(Reply("error", errorCode, errorMessage))
            override fun notImplemented() = answer(Reply("notImplemented", null))
        })
        // A reply that arrives after the timeout still goes to out, but call has already returned
        // null.
        if (!idleUntil(timeoutMs) { reply != null }) out("$channel $method -> no reply yet")
        return reply
    }

    fun listen(channel: String): MutableList<Any?> {
        val received = events.getOrPut(channel) { ArrayList() }
        val listening = dart.listen(channel, object : EventChannel.EventSink {
            override fun success(event: Any?) { received.add(event); out("$channel event ${render(event)}") }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                received.add(errorCode); out("$channel event error $errorCode: $errorMessage")
            }
            override fun endOfStream() { out("$channel end of stream") }
        })
        // listening is false when the channel has no stream handler, and then no events come.
        out("$channel listen -> ${if (listening) "listening" else "no stream handler"}")
        return received
    }

    /** Answers the last permission request as the user would. */
    fun answerPermission(grant: Boolean) {
        // With no pending request it reports that and does nothing else.
        val request = shadowOf(activity).lastRequestedPermission ?: return out("no permission request")
        if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        else shadowOf(activity.application).denyPermissions(*request.requestedPermissions)
        // One result per requested permission, all granted or all denied.
        val results = IntArray(request.requestedPermissions.size) {
            if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        out("permission ${request.requestedPermissions.joinToString()} ${if (grant) "granted" else "denied"}")
        // delivered as the system delivers it, which also ends the pending request
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
    }

    /**
     * The camera sees [image], which needs [rotationDegrees] clockwise to stand upright, and writes
     * one frame of it into the analysis surface of the session that CameraX opened, if there is one.
     */
    fun frame(image: File, rotationDegrees: Int = 0): Boolean {
        CameraDevice.see(image, rotationDegrees)
        // CameraX opens and closes its sessions on its own threads, after the call that asked for it
        // has been answered: the frame goes out once they had a moment, or as soon as a session with
        // an analysis surface is open, and reaches nobody when none comes within 2 s
        waitFor(200)
        // deliverFrame is tried again after every idle until it succeeds, so a session that opens
        // late still gets the frame.
        val delivered = idleUntil(2_000) { CameraDevice.deliverFrame() }
        out(if (delivered) "frame $image" else "frame $image: no analysis stream is open, the frame reaches nobody")
        return delivered
    }

    fun idleUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
        // Measured in wall time, since CameraX and detection run on real threads.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // done is checked after each idle, so even a timeout of 0 gets one idle and one check.
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            // The sleep gives background threads time to post their results to the main looper.
            Thread.sleep(10)
        }
    }

    /**
     * done never holds, so this idles for the whole time and returns false.
     */
    fun waitFor(ms: Long) = idleUntil(ms) { false }

    fun close() {
        // The activity goes down first, then CameraX's shared provider is shut down so the next
        // test builds its own; the final idle runs what both steps posted.
        controller.pause().stop().destroy()
        ProcessCameraProvider.shutdown()
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        /**
         * Strings are quoted and byte arrays shown by size, so log lines tell "1" from 1 and stay
         * short.
         */
        fun render(value: Any?): String = when (value) {
            null -> "null"
            is String -> "\"$value\""
            is ByteArray -> "bytes[${value.size}]"
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}: ${render(it.value)}" }
            is List<*> -> value.joinToString(", ", "[", "]") { render(it) }
            else -> value.toString()
        }
    }
}
