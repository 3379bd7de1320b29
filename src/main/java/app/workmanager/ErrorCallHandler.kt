/*
 * Answers a failed converted call with the error code given at construction, sending no message or
 * details.
 */
package app.workmanager

import android.content.Context
import io.flutter.plugin.common.MethodChannel

class ErrorCallHandler(private val errorCode: String) {
    fun replyError(context: Context, convertedCall: WorkManagerCall.Failed, result: MethodChannel.Result) {
        result.error(errorCode, null, null)
    }
}
