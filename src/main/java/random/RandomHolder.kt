/*
 * A thread's first get creates its own Random, and later gets on that thread reuse it.
 */
package random

import java.util.Random

/** One java.util.Random per thread. */
internal class RandomHolder : ThreadLocal<Random>() {
    override fun initialValue(): Random = Random()
}
