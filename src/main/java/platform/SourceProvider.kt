package platform

import app.random.ThreadLocalRandomProvider
import random.RandomSource

/**
 * Creates the random source of the platform: the calling thread's ThreadLocalRandom.
 */
class SourceProvider {
    fun create(): RandomSource = ThreadLocalRandomProvider()

    companion object {
        @JvmField
        val instance = SourceProvider()
    }
}
