/*
 * Resumes a suspended invite with null whether it succeeds or fails; only a failure is logged, as
 * an error with its code and message.
 */
package app.meet.flow

import app.interactor.ResultCallback
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

open class InviteToMeetCallback(private val continuation: CancellableContinuation<Void?>) :
    ResultCallback<Void> {
    override fun onError2(errorCode: Int, message: String) {
        Log.e("MeetFlowEditPresenterImpl", "inviteToMeet errorCode{} message{}", errorCode, message)
        continuation.resume(null, null)
    }

    override fun onSuccess(response: Void?) {
        continuation.resume(null, null)
    }
}
