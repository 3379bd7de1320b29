package app.workmanager

import android.content.Context
import androidx.work.WorkManager

/**
 * Always resolves through WorkManager.getInstance with the given context.
 */
fun getWorkManager(context: Context): WorkManager = getWorkManagerInstance(context)

private fun getWorkManagerInstance(context: Context): WorkManager {
    return WorkManager.getInstance(context)
}


/**
 * Always passes true to result.a; no other value is sent.
 */
fun replySuccess(result: vc.j_2.d_2) = sendTrueResult(result)

private fun sendTrueResult(result: vc.j_2.d_2) = result.a(true)
