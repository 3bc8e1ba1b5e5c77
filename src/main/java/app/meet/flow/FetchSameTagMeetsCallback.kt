/*
 * Turns the fetch of meets sharing a tag into a suspending result. Success resumes with the
 * returned collection; an error logs the message and resumes with null, which callers must treat
 * as no result.
 */
package app.meet.flow

import app.interactor.ResultCallback
import app.model2.UserBinder
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

open class FetchSameTagMeetsCallback(private val continuation: CancellableContinuation<Collection<UserBinder>?>) :
    ResultCallback<Collection<UserBinder>> {
    override fun onError2(errorCode: Int, message: String) {
        Log.d("MeetFlowEditPresenterImpl", "fetchAllMeetsHasSameMeetTag onError{}", message)
        continuation.resume(null, null)
    }

    override fun onSuccess(response: Collection<UserBinder>) {
        Log.d("MeetFlowEditPresenterImpl", "fetchAllMeetsHasSameMeetTag onCompleted")
        continuation.resume(response, null)
    }
}
