/*
 * Adapts a payload-free ResultCallback to a suspended coroutine: success and error both resume the
 * continuation with null and no cancellation handler.
 */
package app.meet.flow

import app.interactor.ResultCallback
import kotlinx.coroutines.CancellableContinuation

open class CompletionCallback(private val continuation: CancellableContinuation<Void?>) :
    ResultCallback<Void> {
    override fun onError2(errorCode: Int, message: String) {
        continuation.resume(null, null)
    }

    override fun onSuccess(response: Void?) {
        continuation.resume(null, null)
    }
}
