package app.meet.flow

import java.util.ArrayList
import app.text.StringUtils

class OnViewCreateContinuation(private val view: MemberListView?, private val presenter: MeetEditPresenter2) {

    suspend operator fun invoke() {
        view?.showProgress()

        // A recurring meet opened without a session key first records its own key as original.
        if (presenter.mMeet.isRecurringMeet && StringUtils.isEmpty(presenter.sessionKey)) {
            presenter.mMeet.let {
                updateOriginalSessionKeyPreEntry(presenter, it, presenter.mMeet.sessionKey)
            }
        }
        // Only page size 30 loads same-tag meets; others attach the view directly.
        if (presenter.pageSize != 30) {
            attachViewEntry(presenter, view)
            return
        }
        val sameTagMeets = fetchSameTagMeetsEntry(presenter)
        val meets =
            sameTagMeets?.toList()?.sortedWith(getMeetComparator(presenter))
                ?.filterNotTo(ArrayList()) {
                    it.isMeetEnded
                }
        setMeets(presenter, meets)
        getMeets(presenter)?.forEach {
            // The series entry, whose key equals its original key, becomes current; the last match
            // wins.
            if (it.isRecurringMeet && it.sessionKey == it.originalSessionKey) presenter.mMeet = it
        }
        attachViewEntry(presenter, view)
    }
}
