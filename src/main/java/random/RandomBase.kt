/*
 * Adapts a java.util.Random supplied by each subclass into the RandomSource integer API.
 */
package random

import java.util.Random

abstract class RandomBase : RandomSource() {
    abstract fun getRandom(): Random

    public override fun nextInt2(): Int {
        return getRandom().nextInt()
    }
}
