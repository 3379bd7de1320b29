/*
 * Pairs a backoff policy with its delays; backoffDelay defaults to the larger one, so minimum
 * 10000 and requested 5000 give 10000.
 */
package app.workmanager

import androidx.work.BackoffPolicy
import kotlin.math.max

internal data class BackoffPolicyTaskConfig(
  val backoffPolicy: BackoffPolicy,
  val requestedBackoffDelay: Long,
  val minBackoffInMillis: Long,
  val backoffDelay: Long = max(minBackoffInMillis, requestedBackoffDelay)
)
