/*
 * Maps each analysis kind to its integer code and back again.
 */
package types

/** The kinds of analysis, by the code Dart sends as tipoAnalise. */
enum class ReaderFormat(val value: Int) {
    BARCODE_SCAN(1),
    OBJECT_DETECTION(2),
    FACE_DETECTION(3),
    TEXT_RECOGNITION(4),
    IMAGE_LABELING(5),
    COR_RIBBON_DETECTION(6);

    companion object {
        /**
         * A linear search over the six values; an unknown code such as 0 or 7 throws
         * IllegalArgumentException.
         */
        fun fromValue(value: Int): ReaderFormat =
            values().firstOrNull { it.value == value } ?: throw IllegalArgumentException("Tipo de análise inválido: $value")
    }
}
