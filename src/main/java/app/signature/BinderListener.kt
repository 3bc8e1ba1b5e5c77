/*
 * Listens to the session joined on a temporary board and, on each online change, sends the
 * signature request again with that board as the destination and board creation turned off. Every
 * other flow event only writes a debug line under the presenter's tag and triggers nothing.
 */
package app.signature

import app.interactor.BoardFlowApi
import app.model2.BoardCollaborator
import app.model2.Submission
import app.model2.UserBinder
import com.belrazo.util.Log

/**
 * binderId is the binder that holds the signature file, and content is the temporary board created
 * for the copy; content's id becomes the destination.
 */
class BinderListener(
    private val presenter: SelectSignersPresenter,
    private val binderId: String,
    private val content: UserBinder?,
    private val signatureFileId: String,
    private val signers: List<Submission>,
    private val title: String
) : BoardFlowApi.FlowChangeListener {

    override fun onOnlineChanged(ret: Boolean) {
        // ret is ignored, so a change in either direction triggers the request. content must be
        // non-null or the !! throws. Passing createBinder false keeps this from creating yet
        // another temporary board, because sendSignatureRequest then takes the copy path.
        presenter.sendSignatureRequest(binderId, content!!.id, signatureFileId, signers, title, false)
    }

    /**
     * None of the remaining callbacks affect the request.
     */
    override fun onPaused() {
        Log.d("SelectSignersForContentPresent", "onBinderRoutingStatusUpdated")
    }

    override fun onFlowChanged(holder: BoardFlowApi.FlowHolder?) {
        Log.d("SelectSignersForContentPresent", "onUserEnterBinder")
    }

    override fun onError(errCode: Int, errMessage: String?) {
        Log.d("SelectSignersForContentPresent", "onBinderLoadFailed")
    }

    override fun onCompleted() {
        Log.d("SelectSignersForContentPresent", "onBinderThumbnailUpdated")
    }

    override fun onFailure(errCode: Int, errMessage: String?) {
        Log.d("SelectSignersForContentPresent", "onBinderLoadError")
    }

    override fun onSynced() {
        Log.d("SelectSignersForContentPresent", "onBinderRSVPUpdated")
    }

    override fun onCollaboratorsRemoved(members: MutableList<BoardCollaborator>?) {
        Log.d("SelectSignersForContentPresent", "onBinderMembersDeleted")
    }

    override fun onRefreshed() {
        Log.d("SelectSignersForContentPresent", "onBinderUpdated")
    }

    override fun onCountChanged(objectType: Int) {
        Log.d("SelectSignersForContentPresent", "onBaseObjectContentEdited")
    }

    override fun onRequestFailed(errCode: Int, errMessage: String?) {
        Log.d("SelectSignersForContentPresent", "onBinderUpToDateFailed")
    }

    override fun onStarted() {
        Log.d("SelectSignersForContentPresent", "onBinderSessionsUpdated")
    }

    override fun onCollaboratorUpdated(member: BoardCollaborator?, timestamp: Long) {
        Log.d("SelectSignersForContentPresent", "onBinderMemberTyping")
    }

    override fun onCancelled() {
        Log.d("SelectSignersForContentPresent", "onBinderDeleted")
    }

    override fun onCollaboratorsUpdated(members: MutableList<BoardCollaborator>?) {
        Log.d("SelectSignersForContentPresent", "onBinderMembersUpdated")
    }

    override fun onCollaboratorsAdded(members: MutableList<BoardCollaborator>?) {
        Log.d("SelectSignersForContentPresent", "onBinderMembersCreated")
    }

    override fun onLoadStarted() {
        Log.d("SelectSignersForContentPresent", "onBinderUpToDate")
    }
}
