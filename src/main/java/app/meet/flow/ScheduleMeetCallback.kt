/*
 * Adapts scheduling to a suspending call, holding the presenter only so an error can reach its
 * view; every error is logged before the continuation resumes.
 */
package app.meet.flow

import app.interactor.ResultCallback
import app.model2.UserBinder
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

open class ScheduleMeetCallback(private val continuation: CancellableContinuation<UserBinder?>, private val presenter: MeetFlowEditPresenter) :
    ResultCallback<UserBinder> {
    override fun onError2(errorCode: Int, message: String) {
        Log.e("MeetFlowEditPresenterImpl", "schedule onError(), errorCode={}, message={}", errorCode, message)
        // Error 413 asks the view to refresh. An error resumes with null, completion with the
        // scheduled meet.
        if (errorCode == 413) {
            // The view is nullable, so with no view attached the refresh is skipped, but the
            // resume still happens.
            presenter.view?.refresh()
        }
        continuation.resume(null, null)
    }

    override fun onSuccess(meet: UserBinder) {
        Log.i("MeetFlowEditPresenterImpl", "schedule onCompleted()")
        continuation.resume(meet, null)
    }
}
