/*
 * Answers calls on the foreground method channel. WorkManagerCall.from converts each call first,
 * then a task goes to DefaultCallHandler and a failure goes to the error handler, each together
 * with the channel result to reply on.
 */
package app.workmanager

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Serves the foreground channel: converts each call and hands it to the handler of its kind. */
class ForegroundHandler(private val context: Context) : MethodChannel.MethodCallHandler {
    /**
     * Built once per handler with "invalid_call" and reused for every failed call.
     */
    private val errorCallHandler = ErrorCallHandler("invalid_call")

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Binding the subject lets each branch see convertedCall smart-cast to its own subclass.
        when (val convertedCall = WorkManagerCall.from(call)) {
            is WorkManagerCall.Default -> DefaultCallHandler.handle(context, convertedCall, result)
            is WorkManagerCall.Failed -> errorCallHandler.replyError(context, convertedCall, result)
        }
    }
}
