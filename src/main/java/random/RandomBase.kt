/*
 * Subclasses pick the Random per call through currentRandom; a bound of zero or less throws, as
 * java.util.Random does.
 */
package random

import java.util.Random

/** A [Random2] that draws from the java.util.Random that [currentRandom] gives. */
abstract class RandomBase : Random2() {
    abstract val currentRandom: Random

    override fun nextInt(): Int = currentRandom.nextInt()
    override fun nextIntUntil(until: Int): Int = currentRandom.nextInt(until)
}
