/*
 * Bridges the delete-meet callback to a suspended coroutine: it logs the outcome and resumes with
 * null either way, so callers cannot tell failure from success.
 */
package app.meet.flow

import app.interactor.ResultCallback
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

open class DeleteNormalMeetCallback(private val continuation: CancellableContinuation<Void?>) :
    ResultCallback<Void> {
    override fun onError2(errorCode: Int, message: String) {
        Log.d("MeetFlowEditPresenterImpl", "deleteNormalMeetNew onError {}", message)
        continuation.resume(null, null)
    }

    override fun onSuccess(response: Void?) {
        Log.d("MeetFlowEditPresenterImpl", "deleteNormalMeetNew onCompleted")
        continuation.resume(null, null)
    }
}
