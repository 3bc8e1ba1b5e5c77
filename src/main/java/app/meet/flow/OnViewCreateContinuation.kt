/*
 * Readies the presenter before attaching the view. A recurring meet, when the presenter has no
 * session key, is passed with its own session key to updateOriginalSessionKeyPreEntry. With page
 * size 30, same-tag meets are loaded, sorted, stripped of ended ones and stored.
 */
package app.meet.flow

import java.util.ArrayList
import app.text.StringUtils

class OnViewCreateContinuation(private val view: MemberListView?, private val presenter: MeetFlowEditPresenter) {

    suspend operator fun invoke() {
        view?.showProgress()

        if (presenter.mMeet.isRecurringMeet && StringUtils.isEmpty(presenter.sessionKey)) {
            presenter.mMeet.let {
                presenter.updateOriginalSessionKeyPreEntry(it, presenter.mMeet.meetSessionKey)
            }
        }
        if (presenter.pageSize != 30) {
            presenter.attachViewEntry(view)
            return
        }
        val sameTagMeets = presenter.fetchSameTagMeetsEntry()
        // A null fetch result leaves meets null and the current meet unchanged.
        val meets =
            sameTagMeets?.toList()?.sortedWith(presenter.meetComparator)
                ?.filterNotTo(ArrayList()) {
                    it.isMeetEnded
                }
        presenter.meets = meets
        presenter.meets?.forEach {
            // A recurring meet whose session key equals its original one becomes current; if
            // several match, the last in sorted order wins.
            if (it.isRecurringMeet && it.meetSessionKey == it.originalSessionKey) presenter.mMeet = it
        }
        presenter.attachViewEntry(view)
    }
}
