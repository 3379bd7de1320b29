/*
 * The worker that WorkManagerActions enqueues for every task; it logs its work id and always
 * reports success, so no run is recorded as failed.
 */
package app.workmanager

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Runs a registered task. What the task does belongs to the Dart side; here it is recorded as run. */
class ForegroundWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        Log.i("ForegroundWorker", "ran work $id")
        return Result.success()
    }
}
