/*
 * Contract for reading an R from a receiver T, through get or invoke.
 */
package app.model.contracts

interface PropertyAccessor<T,R> : Holder<R>, Function1<T,R> {

    val accessor: PropertyView<T,R>

    operator fun get(receiver: T): R


    interface PropertyView<T, R> : Observable<Any?>, Function1<T,R>
}
