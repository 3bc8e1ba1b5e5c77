package app.meet.flow

import app.interactor.BoardFlowApi
import app.model2.BoardCollaborator
import kotlinx.coroutines.CancellableContinuation

/**
 * Turns a flow sync into a suspending wait; every event except sync completion is ignored.
 */
class MeetSyncListener(
    private val continuation: CancellableContinuation<BoardFlowApi>,
    private val flow: BoardFlowApi
) : BoardFlowApi.FlowChangeListener {
    override fun onFlowOpened() {
    }

    override fun onMemberAdded(member: BoardCollaborator?, timestamp: Long) {
    }

    override fun onFlowClosed() {
    }

    override fun onStatusChanged(status: BoardFlowApi.FlowHolder?) {
    }

    override fun onLoadError(code: Int, message: String?) {
    }

    override fun onError(code: Int, message: String?) {
    }

    /**
     * Resumes with the flow itself regardless of upToDate, so the caller continues with this flow
     * handle.
     */
    override fun onSyncCompleted(upToDate: Boolean) {
        continuation.resume(flow, null)
    }

    override fun onSyncError(code: Int, message: String?) {
    }

    override fun onFlowUpdated() {
    }

    override fun onFlowRefreshed() {
    }

    override fun onFlowReset() {
    }

    override fun onMembersAdded(members: MutableList<BoardCollaborator>?) {
    }

    override fun onTypeChanged(type: Int) {
    }

    override fun onFlowCleared() {
    }

    override fun onFlowStopped() {
    }

    override fun onMembersRemoved(members: MutableList<BoardCollaborator>?) {
    }

    override fun onMembersChanged(members: MutableList<BoardCollaborator>?) {
    }
}
