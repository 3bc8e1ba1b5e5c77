/*
 * Adapts a Kotlin function to a LiveData Observer by forwarding each value to it; two instances
 * are equal when they wrap the same function object.
 */
package com.belrazo.binder.ui.pageview.sign.stamp

import androidx.lifecycle.Observer

internal class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) {
        function(value)
    }

    override fun equals(other: Any?): Boolean {
        return other is FunctionObserver<*> && function == other.function
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }

}
