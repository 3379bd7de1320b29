package random

import java.io.Serializable

/**
 * A source of random [Int] values.
 */
public abstract class Random2 {
    public abstract fun nextInt(): Int

    public abstract fun nextIntUntil(until: Int): Int

    /**
     * The default instance, which forwards every call to the platform implementation.
     */
    public companion object Default : Random2(), Serializable {
        /**
         * Created once when the companion initialises. Every call on Default, including
         * nextIntUntil, shares this one instance.
         */
        private val platformImpl: Random2 = randomsource.ThreadLocalRandomSource()
        override fun nextInt(): Int = platformImpl.nextInt()
        override fun nextIntUntil(until: Int): Int = platformImpl.nextIntUntil(until)

    }
}
