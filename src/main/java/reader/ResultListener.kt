/*
 * RibbonColorHandler implements this and posts each outcome back to Dart.
 */
package reader

/** Receives exactly one outcome of a listener scan. */
interface ResultListener {
    fun onResult(visionDataList: List<ScanResult>)
    fun onError(exception: Exception)
    fun onCancelled()
}
