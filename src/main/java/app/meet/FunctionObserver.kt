/*
 * Adapts a plain Kotlin function into a LiveData Observer, passing each changed value straight to
 * it.
 */
package app.meet

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver(private val function: Function1<Any?, Unit>): Observer<Any>, FunctionAdapter {
    override fun onChanged(value: Any) {
        function(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Equality and hash follow the wrapped function, so separate wrappers of one function count as
     * the same observer.
     */
    override fun equals(other: Any?): Boolean {
        if(other is Observer<*> && other is FunctionAdapter)
            return getFunctionDelegate() == other.getFunctionDelegate();
        else
            return false
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode();
    }

}
