package com.belrazo.binder.ui.meet

import app.model2.SessionParticipant
import app.page.BaseView

/**
 * LiveMeetingPresenter
 */
interface LiveMeetingPresenter : BaseView {
    /**
     * Show roster controller
     * @param controller: roster controller
     * @param showTips: whether to show tips
     */
    fun showRosterController(controller: SessionParticipant, showTips: Boolean)
    /**
     * Receives the same Int type that LiveMeetingView.setMeetingType takes.
     */
    fun onMeetingTypeChanged(type: Int)
    fun onWaitingRoomEmpty()
}
