/*
 * Declares a read-only delegate that yields a V for a reference and a Holder.
 */
package delegates

import app.model.contracts.Holder

interface PropertyDelegate<T, V> {
    fun getValue(thisRef: T, property: Holder<*>): V
}
