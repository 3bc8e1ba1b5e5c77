/*
 * Declares an abstract integer source whose companion forwards every nextInt2 call to one instance
 * made once by SourceProvider.instance.create().
 */
package random

import platform.SourceProvider
import java.io.Serializable

abstract class RandomSource {
    abstract fun nextInt2(): Int

    companion object Default : RandomSource(), Serializable {
        private val instance: RandomSource = SourceProvider.instance.create()

        public override fun nextInt2(): Int {
            return instance.nextInt2()
        }
    }
}
