/*
 * Models Ints from a start toward an end by a non-zero step, iterated by IntProgressionIterator.
 * The constructor moves last to the final element actually reached, so equality and hashing
 * compare these adjusted bounds and treat every empty progression as equal.
 */
package app.range

open class IntProgression(rangeStart: Int, rangeEnd: Int, step: Int) : Iterable<Int> {
        /**
         * Empty when first is already past last in the step's direction, for example 5 to 3 with
         * step 1.
         */
        open fun isEmpty(): Boolean = if (step > 0) first > last else first < last
        override fun iterator(): IntIterator = IntProgressionIterator(first, last, step)
        override fun equals(other: Any?): Boolean =
                other is IntProgression && (isEmpty() && other.isEmpty() ||
                    first == other.first && last == other.last && step == other.step)


        override fun hashCode(): Int =
                if (isEmpty()) -1 else (31 * (31 * first + last) + step)

    override fun toString(): String = if (step > 0) "$first..$last step $step" else "$first downTo $last step ${-step}"

    val first: Int
    /**
     * For example, start 1, end 10 and step 4 give last 9, because 1, 5 and 9 are reached.
     */
    val last: Int
    val step: Int
    init  {
        if (step == 0) throw IllegalArgumentException("Step must be non-zero.")
        if (step == Int.MIN_VALUE) throw IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.")
        this.first = rangeStart
        // Last element actually reached from rangeStart with this step.
        this.last = kotlin.ranges.IntProgression.fromClosedRange(rangeStart, rangeEnd, step).last
        this.step = step
    }
    companion object {
        fun of(rangeStart:Int, rangeEnd: Int, step: Int): IntProgression  = IntProgression(rangeStart, rangeEnd, step)
    }
}
