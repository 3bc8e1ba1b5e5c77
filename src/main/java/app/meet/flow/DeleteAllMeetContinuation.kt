package app.meet.flow

import com.belrazo.util.Log

class DeleteAllMeetContinuation(private val presenter: MeetEditPresenter2) {
    suspend operator fun invoke() {
        Log.d("MeetFlowEditPresenterImpl", "deleteAllMeet " + getMeets(presenter))
        presenter.view?.showProgress()
        // Deletes each meet in turn; loading stays shown until the last deletion has returned.
        getMeets(presenter)?.forEach {
            deleteNormalMeetEntry(presenter, it)
        }
        presenter.view?.hideProgress()
        presenter.view?.setRsvpEnabled(true)
        presenter.view?.onMeetingClosed()
    }
}
