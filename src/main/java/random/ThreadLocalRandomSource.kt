/*
 * Supplies RandomBase with a per-thread java.util.Random, created on first use in each thread, so
 * threads never share one generator.
 */
package random

import java.util.Random

class ThreadLocalRandomSource : RandomBase() {
    override fun getRandom(): Random {
        return implStorage.get()
    }

    // Gives each thread its own Random instance
    class RandomThreadLocal : ThreadLocal<Random>() {
        override fun initialValue(): Random {
            return Random()
        }
    }

    private val implStorage: RandomThreadLocal = RandomThreadLocal()
}
