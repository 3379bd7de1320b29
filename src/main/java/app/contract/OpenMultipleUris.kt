/*
 * Builds an ACTION_OPEN_DOCUMENT intent that lets the user pick several documents of one MIME
 * type, then turns the returned intent into a list of URIs. parseResult hands a successful result
 * to parseUris, which merges the data URI and the clip data URIs in first-seen order.
 */
package app.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

/** Supports opening multiple files in single ACTION_OPEN_DOCUMENT intent. */
open class OpenMultipleUris : ActivityResultContract<String, List<Uri>>() {
  override fun createIntent(context: Context, input: String): Intent =
      Intent(Intent.ACTION_OPEN_DOCUMENT)
          .setType(input)
          .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

  /**
   * A cancelled result or a null intent both give an empty list, never null.
   */
  override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> =
      intent.takeIf { resultCode == Activity.RESULT_OK }?.let { parseUris(it) } ?: emptyList()

  companion object {
    /** Collects the intent's data URI and every clip data URI, without duplicates. */
    fun parseUris(intent: Intent): List<Uri> {
      // LinkedHashSet drops a URI that appears in both data and clip data while keeping insertion
      // order, so the data URI comes first.
      val resultSet = LinkedHashSet<Uri>()
      intent.data?.let { resultSet.add(it) }
      val clipData = intent.clipData
      if (clipData == null && resultSet.isEmpty()) {
        return emptyList()
      } else if (clipData != null) {
        for (i in 0 until clipData.itemCount) {
          val uri = clipData.getItemAt(i).uri
          if (uri != null) {
            resultSet.add(uri)
          }
        }
      }
      return ArrayList(resultSet)
    }
  }
}
