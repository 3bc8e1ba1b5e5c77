/*
 * Companion functions give min and max separate names for Int, Long and Float. They also wrap
 * coerceIn, downTo, step and rangeTo as extension or infix forms. Each one forwards to a
 * same-named function that takes the receiver as its first argument.
 */
package app.range

class TimeMath : Ranges() {
        companion object {
            fun minOfInt(a: Int, b: Int): Int {
                return min(a, b)
            }

            fun minOfLong(a: Long, b: Long): Long {
                return min(a, b)
            }

            fun minOfFloat(a: Float, b: Float): Float {
                return min(a, b)
            }

            fun maxOfInt(a: Int, b: Int): Int {
                return max(a, b)
            }

            fun maxOfLong(a: Long, b: Long): Long {
                return max(a, b)
            }

            fun maxOfFloat(a: Float, b: Float): Float {
                return max(a, b)
            }

            fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
                // The three-argument call cannot match this two-parameter extension, so it reaches
                // a different function rather than recursing.
                return coerceIn(this, minimumValue, maximumValue)
            }

            infix fun Int.downTo(to: Int): IntProgression {
                return downTo(this, to)
            }

            infix fun IntProgression.step(step: Int): IntProgression {
                return step(this, step)
            }

            /**
             * Returns this package's IntRange, which takes priority over the default-imported
             * kotlin.ranges.IntRange.
             */
            operator fun Int.rangeTo(that: Int): IntRange {
                return rangeTo(this, that)
            }
        }
}
