package cor

/**
 * Cor identificada por um código numérico.
 *
 * @property codigo Código da cor.
 */
enum class Cor(val codigo: Int) {
    PRETA(0),
    VERMELHA(1),
    VERDE(2),
    AZUL(3),
    BRANCA(4),
    AMARELA(5);

    companion object {
        /**
         * Obtém a cor a partir do código.
         *
         * @param codigo Código da cor.
         * @return [Cor] correspondente, ou [PRETA] se nenhuma corresponder.
         */
        fun fromCodigo(codigo: Int): Cor {
            for (cor in values()) {
                if (cor.codigo == codigo) {
                    return cor
                }
            }
            // Unknown codes fall back to PRETA, so an invalid code cannot be told apart from 0.
            return PRETA
        }
    }
}
