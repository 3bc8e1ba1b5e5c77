package contract

import android.content.Context
import android.content.Intent

/**
 * Defines how an input of type [I] is turned into an [Intent] and how the result
 * [Intent] is parsed into an output of type [O].
 */
abstract class ActivityResultContract<I, O> {

    abstract fun createIntent(context: Context, input: I): Intent

    abstract fun parseResult(resultCode: Int, intent: Intent?): O

    /**
     * Null by default. Subclasses return a value when the result is known without starting an
     * activity.
     */
    open fun getSynchronousResult(context: Context, input: I): SynchronousResult<O>? {
        return null
    }

    class SynchronousResult<T>(val value: T)
}
