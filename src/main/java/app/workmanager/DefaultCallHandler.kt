/*
 * Runs the converted default call's value through WorkManagerActions, then reports success on the
 * given channel result.
 */
package app.workmanager

import android.content.Context
import io.flutter.plugin.common.MethodChannel

internal object DefaultCallHandler {
  fun handle(context: Context, convertedCall: WorkManagerCall.Default, result: MethodChannel.Result) {
    WorkManagerActions.execute(context, convertedCall.value)
    replySuccess(result)
  }
}
