/*
 * Waits on a meet-info update: the updated UserBinder is discarded and both outcomes resume with
 * null after logging, so callers learn only that the call finished, not whether it worked.
 */
package app.meet.flow

import app.interactor.ResultCallback
import app.model2.UserBinder
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

open class UpdateMeetInfoCallback(private val continuation: CancellableContinuation<Void?>) :
    ResultCallback<UserBinder> {
    override fun onError2(errorCode: Int, message: String) {
        Log.d("MeetFlowEditPresenterImpl", "updateMeetInfoNew onError {}", message)
        continuation.resume(null, null)
    }

    override fun onSuccess(response: UserBinder?) {
        Log.d("MeetFlowEditPresenterImpl", "updateMeetInfoNew onCompleted")
        continuation.resume(null, null)
    }
}
