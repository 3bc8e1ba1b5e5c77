/*
 * Marks the presenter finished, deletes its current meet while progress shows, then re-enables
 * RSVP and closes the meeting view.
 */
package app.meet.flow

class DeleteNormalMeetContinuation(private val presenter: MeetFlowEditPresenter) {
    suspend operator fun invoke() {
        presenter.finished = true
        presenter.view?.showProgress()
        presenter.deleteNormalMeetEntry(presenter.mMeet)
        presenter.view?.hideProgress()
        presenter.view?.setRsvpEnabled(true)
        presenter.view?.onMeetingClosed()
    }
}
