/*
 * Contract bound to a LiveMeetingPresenter that supplies the rosters, the selected roster and the
 * root view, shows roster detail, sets the meeting type and reports whether the waiting room is
 * shown.
 */
package com.belrazo.binder.ui.meet

import android.view.View
import app.model2.SessionParticipant
import app.page.Presenter

/**
 * LiveMeetingView
 */
interface LiveMeetingView : Presenter<LiveMeetingPresenter, Void?> {
    /**
     * Get meeting roster list
     *
     * @return rosters list
     */
    fun getRosters(): List<SessionParticipant>
    fun getSelectedRoster(): SessionParticipant
    fun getRootView(): View
    fun showRosterDetail(roster: SessionParticipant)
    fun setMeetingType(type: Int)
    fun isWaitingRoomShown(): Boolean
}
