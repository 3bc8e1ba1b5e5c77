/*
 * A step-one progression with start and endInclusive bounds, a membership test, and its own
 * equality, hashing and printing.
 */
package app.range

class IntRange(rangeStart: Int, rangeEnd: Int) : IntProgression(rangeStart, rangeEnd, 1){
    override fun isEmpty(): Boolean = first > last
    override fun equals(other: Any?): Boolean {
        return other is IntRange && (isEmpty() && other.isEmpty() ||
                first == other.first && last == other.last)
    }
    val start: Int
        get() = first
    val endInclusive: Int
        get() = last
    override fun hashCode(): Int = if (isEmpty()) -1 else 31 * first + last
    override fun toString(): String = "$first..$last"
    /**
     * Compares both bounds directly, so an empty range contains no value.
     */
    operator fun contains (value:Int): Boolean = first <= value && value <= last
    companion object {
        /**
         * Any start greater than its end is empty, and 1 to 0 is the shared empty instance.
         */
        val empty: IntRange = IntRange(1,0)
    }
}
