/*
 * Turns a converted task into a WorkManager request and enqueues it under the task's unique name.
 * A task with no frequency becomes a one-off request and one with a frequency becomes a periodic
 * request. Both kinds get the same backoff and constraint defaults through withDefaults. Because
 * the work is unique, registering the same name again is settled by the existing-work policy
 * instead of adding a second job.
 */
package app.workmanager

import android.content.Context
import androidx.work.Constraints
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkRequest
import java.util.concurrent.TimeUnit

/** Registers a task with WorkManager under its unique name, with the defaults of WorkDefaults. */
internal object WorkManagerActions {
    fun execute(context: Context, task: WorkManagerCall.Task) {
        val workManager = getWorkManager(context)
        val frequency = task.frequencyInSeconds
        if (frequency == null) {
            val builder = OneTimeWorkRequestBuilder<ForegroundWorker>().withDefaults(task)
            // The request is made expedited only when a quota policy is set; when it is null, the
            // request stays normal.
            outOfQuotaPolicy?.let { builder.setExpedited(it) }
            workManager.enqueueUniqueWork(task.uniqueName, existingWorkPolicy, builder.build())
        } else {
            // Frequency is read in seconds; WorkManager raises any period below its 15-minute
            // minimum.
            val request = PeriodicWorkRequestBuilder<ForegroundWorker>(frequency, TimeUnit.SECONDS).withDefaults(task).build()
            workManager.enqueueUniquePeriodicWork(task.uniqueName, existingPeriodicWorkPolicy, request)
        }
    }

    /**
     * Generic over the builder so the chained setters keep returning B, which lets one function
     * serve both one-off and periodic builders.
     */
    private fun <B : WorkRequest.Builder<B, *>> B.withDefaults(task: WorkManagerCall.Task): B {
        // Combines the configured policy, the delay the task asked for and WorkRequest's minimum
        // backoff; the result is applied in milliseconds.
        val backoff = BackoffPolicyTaskConfig(backoffPolicy, task.requestedBackoffDelay, WorkRequest.MIN_BACKOFF_MILLIS)
        // The shared constraints are copied and only the required network type is overridden.
        return setBackoffCriteria(backoff.backoffPolicy, backoff.backoffDelay, TimeUnit.MILLISECONDS)
            .setConstraints(Constraints.Builder(constraints).setRequiredNetworkType(networkType).build())
    }
}
