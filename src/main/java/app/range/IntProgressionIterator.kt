/*
 * Walks from first by step, returning last exactly once and then ending.
 */
package app.range

internal class IntProgressionIterator(first: Int, last: Int, private val step: Int) : IntIterator() {

    private val last: Int = last
    private var hasRemaining: Boolean = if(step > 0) first <= last else first >= last
    /**
     * When empty, next starts at last, but with hasRemaining false the first nextInt throws.
     */
    private var next: Int = if (hasRemaining) first else last

    override fun hasNext(): Boolean = hasRemaining
    override fun nextInt(): Int {
        val value = next
        // Stopping on equality relies on last being reachable from first by whole steps, as
        // IntProgression ensures, so next never jumps past it.
        if (value == last) {
            if (!hasRemaining) throw NoSuchElementException()
            hasRemaining = false
        } else {
            next += step
        }
        return value
    }
}
