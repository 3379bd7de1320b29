/*
 * The example and the tests pass BITMAP together with a decoded Bitmap.
 */
package types

/** What a [reader.ScanInput] carries: an ML Kit InputImage, a Bitmap or the Dart imageData map. */
enum class InputType {
    MLKIT_INPUT_IMAGE,
    BITMAP,
    MAP_IMAGE_DATA,
}
