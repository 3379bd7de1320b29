/*
 * resultType is the ReaderFormat code of the reader that produced the result.
 */
package reader

/** One result of a reader, sent to Dart as its map. */
abstract class ScanResult {
    abstract val resultType: Int
    abstract fun toMap(): Map<String, Any?>
}
