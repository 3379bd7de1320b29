// Stand-in for the Flutter engine's DartExecutor. It plays the Dart side: send() delivers a method
// call to the handler set on a channel and hands its reply to the given Result; listen() starts an
// event stream on a channel.
package io.flutter.embedding.engine.dart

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

    /** A call on a channel without a handler is answered as not implemented, as Flutter does. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] as MethodChannel.MethodCallHandler?
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }

    /** The handler set on [channel], as the device stand-ins reach the app through it. */
    fun handlerOf(channel: String): Any? = handlers[channel]

    fun listen(channel: String, sink: EventChannel.EventSink, arguments: Any? = null): Boolean {
        val handler = handlers[channel] as EventChannel.StreamHandler? ?: return false
        handler.onListen(arguments, sink)
        return true
    }
}
