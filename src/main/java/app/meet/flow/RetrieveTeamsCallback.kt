/*
 * Hands retrieved teams to a suspended caller: success resumes with the list, while an error is
 * logged with code and message and resumes with null, so null means failure rather than an empty
 * list.
 */
package app.meet.flow

import app.interactor.ResultCallback
import app.model2.BoardCollaborator
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

open class RetrieveTeamsCallback(private val continuation: CancellableContinuation<List<BoardCollaborator>?>) :
    ResultCallback<List<BoardCollaborator>> {
    override fun onError2(errorCode: Int, message: String?) {
        Log.e("MeetFlowEditPresenterImpl", "retrieveTeams errorCode={},message={}", errorCode, message)
        continuation.resume(null, null)
    }

    override fun onSuccess(response: List<BoardCollaborator>) {
        continuation.resume(response, null)
    }
}
