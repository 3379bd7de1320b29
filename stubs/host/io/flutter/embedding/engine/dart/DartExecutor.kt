// Stand-in for the Flutter engine's DartExecutor. It plays the Dart side: send() delivers a method
// call to the handler set on a channel and hands its reply to the given Result; listen() starts an
// event stream on a channel.
package io.flutter.embedding.engine.dart

import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, Any>()

    val binaryMessenger: BinaryMessenger get() = this

    override fun setMessageHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * A call on a channel without a handler is answered as not implemented, as Flutter does. As in
     * Flutter, a RuntimeException thrown by the handler is answered as an error with code "error",
     * and any other exception is logged and answered empty, which Dart sees as not implemented.
     */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] as MethodChannel.MethodCallHandler?
        try {
            if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, null)
        } catch (e: Exception) {
            Log.e("DartMessenger", "Uncaught exception in binary message listener", e)
            result.notImplemented()
        }
    }

    fun listen(channel: String, sink: EventChannel.EventSink, arguments: Any? = null): Boolean {
        val handler = handlers[channel] as EventChannel.StreamHandler? ?: return false
        handler.onListen(arguments, sink)
        return true
    }
}
