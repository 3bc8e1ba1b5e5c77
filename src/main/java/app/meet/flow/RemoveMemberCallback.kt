/*
 * Resumes a suspended member removal with null on both success and failure, so the caller always
 * continues; a failure is only logged, with its code and message.
 */
package app.meet.flow

import app.interactor.ResultCallback
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

open class RemoveMemberCallback(private val continuation: CancellableContinuation<Void?>) :
    ResultCallback<Void> {
    override fun onError2(errorCode: Int, message: String) {
        Log.e("MeetFlowEditPresenterImpl", "removeMember errorCode{} message{}", errorCode, message)
        continuation.resume(null, null)
    }

    override fun onSuccess(response: Void?) {
        continuation.resume(null, null)
    }
}
