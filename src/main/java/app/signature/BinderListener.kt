package app.signature

import app.interactor.BoardFlowApi
import app.model2.BoardCollaborator
import app.model2.Submission
import app.model2.UserBinder
import com.belrazo.util.Log

/**
 * Listens on the user binder joined by createSignatureFile. binderId is the source binder of the
 * request, and content is the joined binder that becomes the destination.
 */
class BinderListener(
    private val presenter: SelectSignersPresenter,
    private val binderId: String,
    private val content: UserBinder?,
    private val signatureFileId: String,
    private val signers: List<Submission>,
    private val title: String
) : BoardFlowApi.FlowChangeListener {

    override fun onBinderUpToDateStatus(ret: Boolean) {
        // Fires for either value of ret. createBinder is false, so the file is copied into the
        // joined binder instead of joining again. content must be non-null. The listener stays
        // attached, so each further status event sends the request again.
        presenter.sendSignatureRequest(binderId, content!!.id, signatureFileId, signers, title, false)
    }

    /**
     * This and the remaining events are only logged and do not affect the request.
     */
    override fun onBinderRoutingStatusUpdated() {
        Log.d("SelectSignersForContentPresent", "onBinderRoutingStatusUpdated")
    }

    override fun onUserEnterBinder(holder: BoardFlowApi.FlowHolder?) {
        Log.d("SelectSignersForContentPresent", "onUserEnterBinder")
    }

    override fun onBinderLoadFailed(errCode: Int, errMessage: String?) {
        Log.d("SelectSignersForContentPresent", "onBinderLoadFailed")
    }

    override fun onBinderThumbnailUpdated() {
        Log.d("SelectSignersForContentPresent", "onBinderThumbnailUpdated")
    }

    override fun onBinderLoadError(errCode: Int, errMessage: String?) {
        Log.d("SelectSignersForContentPresent", "onBinderLoadError")
    }

    override fun onBinderRSVPUpdated() {
        Log.d("SelectSignersForContentPresent", "onBinderRSVPUpdated")
    }

    override fun onBinderMembersDeleted(members: MutableList<BoardCollaborator>?) {
        Log.d("SelectSignersForContentPresent", "onBinderMembersDeleted")
    }

    override fun onBinderUpdated() {
        Log.d("SelectSignersForContentPresent", "onBinderUpdated")
    }

    override fun onBaseObjectContentEdited(objectType: Int) {
        Log.d("SelectSignersForContentPresent", "onBaseObjectContentEdited")
    }

    override fun onBinderUpToDateFailed(errCode: Int, errMessage: String?) {
        Log.d("SelectSignersForContentPresent", "onBinderUpToDateFailed")
    }

    override fun onBinderSessionsUpdated() {
        Log.d("SelectSignersForContentPresent", "onBinderSessionsUpdated")
    }

    override fun onBinderMemberTyping(member: BoardCollaborator?, timestamp: Long) {
        Log.d("SelectSignersForContentPresent", "onBinderMemberTyping")
    }

    override fun onBinderDeleted() {
        Log.d("SelectSignersForContentPresent", "onBinderDeleted")
    }

    override fun onBinderMembersUpdated(members: MutableList<BoardCollaborator>?) {
        Log.d("SelectSignersForContentPresent", "onBinderMembersUpdated")
    }

    override fun onBinderMembersCreated(members: MutableList<BoardCollaborator>?) {
        Log.d("SelectSignersForContentPresent", "onBinderMembersCreated")
    }

    override fun onBinderUpToDate() {
        Log.d("SelectSignersForContentPresent", "onBinderUpToDate")
    }
}
