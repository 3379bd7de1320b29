/*
 * Thin helpers: one returns the WorkManager for a context, and the other answers a method-channel
 * call with true.
 */
package app.workmanager

import android.content.Context
import androidx.work.WorkManager
import io.flutter.plugin.common.MethodChannel

fun getWorkManager(context: Context): WorkManager = getWorkManagerInstance(context)

private fun getWorkManagerInstance(context: Context): WorkManager {
    // Each call delegates to WorkManager.getInstance and returns its result.
    return WorkManager.getInstance(context)
}


/**
 * Always passes true to result.success; no other value is sent.
 */
fun replySuccess(result: MethodChannel.Result) = sendTrueResult(result)

private fun sendTrueResult(result: MethodChannel.Result) = result.success(true)
