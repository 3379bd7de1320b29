/*
 * Shared defaults for scheduling work: exponential backoff, no required network or other
 * constraints, no out-of-quota policy, and keeping already enqueued unique work instead of
 * replacing it.
 */
package app.workmanager

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OutOfQuotaPolicy

internal val backoffPolicy = BackoffPolicy.EXPONENTIAL
internal val networkType = NetworkType.NOT_REQUIRED
internal val outOfQuotaPolicy: OutOfQuotaPolicy? = null
internal val existingWorkPolicy = ExistingWorkPolicy.KEEP
internal val existingPeriodicWorkPolicy = ExistingPeriodicWorkPolicy.KEEP
internal val constraints: Constraints = Constraints.NONE
