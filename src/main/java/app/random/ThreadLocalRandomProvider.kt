/*
 * Supplies RandomBase with the calling thread's ThreadLocalRandom, so each thread gets its own
 * generator.
 */
package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import random.RandomBase

class ThreadLocalRandomProvider : RandomBase() {
    override fun getRandom(): Random {
        return ThreadLocalRandom.current()
    }

}
