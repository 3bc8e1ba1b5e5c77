/*
 * Deletes each meet in the presenter's list in turn while progress shows, then re-enables RSVP and
 * tells the view the meeting closed.
 */
package app.meet.flow

import com.belrazo.util.Log

class DeleteAllMeetContinuation(private val presenter: MeetFlowEditPresenter) {
    suspend operator fun invoke() {
        Log.d("MeetFlowEditPresenterImpl", "deleteAllMeet " + presenter.meets)
        presenter.view?.showProgress()
        // A null list deletes nothing but still closes.
        presenter.meets?.forEach {
            presenter.deleteNormalMeetEntry(it)
        }
        presenter.view?.hideProgress()
        presenter.view?.setRsvpEnabled(true)
        presenter.view?.onMeetingClosed()
    }
}
