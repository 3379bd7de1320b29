/*
 * Supplies a RandomBase whose random source is the calling thread's ThreadLocalRandom.
 */
package randomsource

import random.RandomBase
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

public class ThreadLocalRandomSource : RandomBase() {
    override val currentRandom: Random get() =
        ThreadLocalRandom.current()
}
