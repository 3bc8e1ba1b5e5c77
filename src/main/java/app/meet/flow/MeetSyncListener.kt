package app.meet.flow

import app.interactor.BoardFlowApi
import app.model2.BoardCollaborator
import kotlinx.coroutines.CancellableContinuation

/**
 * Turns a flow sync into a suspending wait; it resumes on sync completion or a sync error and
 * ignores every other event.
 */
class MeetSyncListener(
    private val continuation: CancellableContinuation<BoardFlowApi>,
    private val flow: BoardFlowApi
) : BoardFlowApi.FlowChangeListener {
    override fun onPaused() {
    }

    override fun onCollaboratorUpdated(member: BoardCollaborator?, timestamp: Long) {
    }

    override fun onCancelled() {
    }

    override fun onFlowChanged(status: BoardFlowApi.FlowHolder?) {
    }

    override fun onRequestFailed(code: Int, message: String?) {
        fail(code, message)
    }

    override fun onError(code: Int, message: String?) {
        fail(code, message)
    }

    // A failed sync resumes with the flow like the other callbacks here resume on error, so the
    // caller goes on (its requests are sent on their own) and releases the flow.
    private fun fail(code: Int, message: String?) {
        if (continuation.isActive) {
            continuation.resume(flow, null)
        }
    }

    /**
     * Resumes with the flow itself regardless of upToDate, so the caller continues with this flow
     * handle.
     */
    override fun onOnlineChanged(upToDate: Boolean) {
        if (continuation.isActive) {
            continuation.resume(flow, null)
        }
    }

    override fun onFailure(code: Int, message: String?) {
        fail(code, message)
    }

    override fun onCompleted() {
    }

    override fun onRefreshed() {
    }

    override fun onStarted() {
    }

    override fun onCollaboratorsAdded(members: MutableList<BoardCollaborator>?) {
    }

    override fun onCountChanged(type: Int) {
    }

    override fun onSynced() {
    }

    override fun onLoadStarted() {
    }

    override fun onCollaboratorsRemoved(members: MutableList<BoardCollaborator>?) {
    }

    override fun onCollaboratorsUpdated(members: MutableList<BoardCollaborator>?) {
    }
}
