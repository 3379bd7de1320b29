/*
 * Asks for several runtime permissions through the androidx permission request action and reports
 * a grant flag for each one. getSynchronousResult runs before any launch: an empty input or a
 * fully granted input returns at once, while null lets the launch go ahead with the intent from
 * createIntent. parseResult then reads the returned permission names and grant codes and pairs
 * them.
 */
package app.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContract.SynchronousResult
import androidx.core.content.ContextCompat

/**
 * Requests multiple permissions and returns a synchronous result, without launching the request,
 * if all requested permissions are already granted.
 */
class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
  override fun createIntent(context: Context, input: Array<String>) = buildRequestIntent(input)

  override fun getSynchronousResult(
      context: Context,
      input: Array<String>
  ): SynchronousResult<Map<String, Boolean>>? =
      if (input.isEmpty()) {
        SynchronousResult(emptyMap())
      } else if (input.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
      }
      ) {
        // Every permission maps to true here, e.g. [CAMERA, RECORD_AUDIO] gives {CAMERA=true,
        // RECORD_AUDIO=true}.
        SynchronousResult(input.associateWith { true })
      } else {
        null
      }

  override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
    // A cancelled request or a missing intent gives an empty map, not a map of false values.
    if (resultCode != Activity.RESULT_OK) return emptyMap()
    if (intent == null) return emptyMap()
    val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
    val grantResults =
        intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
    if (grantResults == null || permissions == null) return emptyMap()
    // Each grant code becomes true only when it equals PERMISSION_GRANTED.
    val result = grantResults.map { it == PackageManager.PERMISSION_GRANTED }

    // zip stops at the shorter of the two lists, so any name or code without a partner is dropped.
    return permissions.filterNotNull().zip(result).toMap()
  }

  companion object {
    /** @see RequestMultiplePermissions.createIntent */
    fun buildRequestIntent(input: Array<String>): Intent =
        Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
            .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
  }
}
