/*
 * Supplies a T with no argument, through get or invoke.
 */
package app.model.contracts

interface Valued<T> : Holder<T>, Function0<T> {
    fun get(): T
}
