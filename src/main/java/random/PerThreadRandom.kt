/*
 * A RandomBase whose currentRandom is fetched from its RandomHolder on every read.
 */
package random

import java.util.Random

internal class PerThreadRandom : RandomBase() {

    private val storage = RandomHolder()

    public override val currentRandom: Random
        get() = storage.get()

}
