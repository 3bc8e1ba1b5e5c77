/*
 * Drives sending a signature request for a file into a destination binder. sendSignatureRequest is
 * the public request method and may re-enter itself: when asked, a temporary board is created and
 * joined first; a local destination is synced first; and a copy left from an earlier attempt is
 * deleted first. Each of these steps, when it succeeds, calls sendSignatureRequest again. For a
 * remote destination, the file is copied, signers are mapped onto the copy's signees, elements of
 * anonymous local signers are deleted page by page, signees are updated, and the copy is saved
 * under a unique title. initialize must run before any request, and cleanup undoes its
 * registration and releases the board session.
 */
package app.signature

import app.board.LocalBoardManager
import app.core.InteractorFactory
import app.interactor.BinderFileFolderInteractorImpl
import app.interactor.BoardCreator
import app.interactor.BoardFlowApi
import app.interactor.ResultCallback
import app.interactor.SignatureInteractorImpl
import app.model.Payload
import app.model2.Board
import app.model2.BoardCollaborator
import app.model2.SignDocument
import app.model2.SigneeElements
import app.model2.SignatureElement
import app.model2.Submission
import app.model2.UserBinder
import app.page.Presenter
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SelectSignersPresenter : Presenter<SigneeSelectView, Void> {

    /**
     * Read-only access to the attached view for the helper callbacks in this package; it is null
     * after detachView.
     */
    val view: SigneeSelectView?
        get() = mView

    // 添加电子签名逻辑的Presenter。
    private var mView: SigneeSelectView? = null

    /**
     * Created in initialize, so calling any request method before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mInteractorImpl: SignatureInteractorImpl

    /**
     * Opened by createSignatureFile or by subscribeBinder. When it is already open,
     * subscribeBinder refreshes on it instead of joining again. cleanup closes it.
     */
    private var binderSession: BoardCreator? = null

    /**
     * The copy returned by the last copySignatureFile. While it is non-null, the next request
     * without board creation first deletes it through subscribeBinder, then clears it and retries.
     */
    private var file: SignDocument? = null

    override fun attachView(view: SigneeSelectView?) {
        mView = view
    }

    override fun detachView() {
        mView = null
    }

    override fun initialize(data: Void?) {
        mInteractorImpl = SignatureInteractorImpl()
        // Registration lets onSubscribeEvent receive events. The unregister in cleanup must stay
        // paired with it.
        EventBus.getDefault().register(this)
    }

    fun sendSignatureRequest(
        originalBinderId: String,
        dstBinderId: String,
        signatureFileId: String,
        signers: List<Submission>,
        title: String,
        createBinder: Boolean
    ) {

        // With createBinder true nothing is copied here; only a temporary board is prepared, and
        // BinderListener later calls back with createBinder false.
        if (createBinder) {
            createSignatureFile(originalBinderId, signatureFileId, signers, title)
        } else {
            // Every path below ends in hideProgress, either through SignatureCallback or on an
            // error.
            mView?.showProgress()
            if (file != null) {
                // 已复制过文件时，先刷新文件，再重新发送请求
                subscribeBinder(dstBinderId, object : ResultCallback<Void?> {
                    override fun onSuccess(response: Void?) {

                        // Clearing file before the retry is what ends the recursion, because the
                        // retry then takes the copy branch instead of deleting again. Both
                        // outcomes retry, so a failed delete does not block the new copy.
                        file = null

                        sendSignatureRequest(originalBinderId, dstBinderId, signatureFileId, signers, title, createBinder)
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        file = null
                        sendSignatureRequest(originalBinderId, dstBinderId, signatureFileId, signers, title, createBinder)
                    }

                })
            } else {

                val board = Board(dstBinderId)
                if (board.isLocal) {
                    // A local board is synced first. BinderIdCallback and then UserBinderCallback
                    // retry with the synced id as the destination.
                    val callback = BinderIdCallback(dstBinderId, this@SelectSignersPresenter, originalBinderId, signatureFileId, signers, title, createBinder)
                    LocalBoardManager.syncBoard(dstBinderId, callback)
                } else {

                    mInteractorImpl.copySignatureFile(originalBinderId, dstBinderId, signatureFileId, true, object : ResultCallback<SignDocument> {
                        override fun onSuccess(p: SignDocument?) {

                            // file is stored before the signers are applied, so a later request
                            // deletes this copy even if applying fails. A null result skips
                            // applySigners, and no further callback runs.
                            file = p
                            p?.let { applySigners(dstBinderId, it, signers,title) }
                        }

                        override fun onError2(errorCode: Int, message: String?) {
                            view?.hideProgress()
                            // onNetworkError gets true only for error code 3000; every error path
                            // in this flow uses the same test.
                            view?.onNetworkError(errorCode == 3000)
                        }
                    })
                }
            }
        }
    }

    override fun cleanup() {
        EventBus.getDefault().unregister(this)
        if (binderSession != null) {
            binderSession?.release()
        }
    }

    @Subscribe
    fun onSubscribeEvent(event: Payload) {
        // Only events with code 213 are acted on; all other Payload codes are ignored.
        if (event.code == 213) {
            mView?.onSaveComplete()
        }
    }

    // 获取用户群组并打开，群组更新后以该群组Id重新发送签字请求
    private fun createSignatureFile(
        originalBinderId: String,
        signatureFileId: String,
        signers: List<Submission>,
        title: String
    ) {
        InteractorFactory.getInstance().createBinderInteractor().createTempBoard(object : ResultCallback<UserBinder> {
            override fun onSuccess(response: UserBinder?) {

                // Any earlier session is released before the new one replaces it, so the presenter
                // holds at most one board session at a time.
                binderSession?.release()
                binderSession = BoardCreator()
                // The listener receives originalBinderId and the new temporary board, and when the
                // joined session goes online it retries with that board as the destination.
                // response must be non-null, since its id is read with !! when joining.
                binderSession?.addFlowChangeListener(BinderListener(this@SelectSignersPresenter, originalBinderId, response, signatureFileId, signers, title))
                // joinBinder
                binderSession?.joinBoardById(response!!.id, null)
            }

            override fun onError2(errorCode: Int, message: String?) {
                if (view != null) {
                    view!!.hideProgress()
                    view!!.onNetworkError(errorCode == 3000)
                }
            }
        })
    }


    /**
     * Deletes the stored copy through a board session, then reports to callback. Without a
     * session, it opens one on binderId and waits for the online change before deleting; with an
     * open session, it deletes at once. If file is null when the delete would run, callback is
     * never invoked.
     */
    private fun subscribeBinder(binderId: String, callback: ResultCallback<Void?>) {

        if (binderSession == null) {
            binderSession = BoardCreator()

            binderSession?.addFlowChangeListener(object : BoardFlowApi.FlowChangeListener {
                // Each online change deletes whatever file holds at that moment; once the retry
                // has cleared file, later changes do nothing.
                override fun onOnlineChanged(ret: Boolean) {
                    file?.let {
                        val context = binderSession
                        if (context != null) {
                            binderSession?.deleteSignatureFile(it, callback)
                        }
                    }
                }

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

            })

            // Joining the board is what eventually fires onOnlineChanged above.
            binderSession?.joinBoardById(binderId, null)
        } else {
            // The open session is reused without checking which board it joined.
            file?.let {
                val context = binderSession
                if (context != null) {
                    binderSession?.deleteSignatureFile(it, callback)
                }
            }
        }

    }

    /**
     * Builds the signee changes for the copied file from signers matched by position. Example:
     * signers [A, B], with B anonymous-local, and signees [s0, s1] give one update entry for s0
     * carrying A's user and group ids and s0's element ids, one delete entry for s1, and s1's
     * elements queued for removal from their pages.
     */
    private fun applySigners(
        dstBinderId: String,
        file: SignDocument,
        signers: List<Submission>,
        title: String
    ) {

        val orderedSignees = file.signees
        val updateSigneeElements = arrayListOf<SigneeElements>()
        val deleteSignatureElements = arrayListOf<SigneeElements>()
        val localSignElements = arrayListOf<SignatureElement>()

        // 按签字人在列表中的位置取文件中对应的签字人
        for ((index, signer) in signers.withIndex()) {
            // Each signer maps to the signee at the same position in the list.
            // orderedSignees must hold at least as many entries as signers, or this throws.
            val originSigner = orderedSignees[index]
            // Anonymous local signers are removed from the file rather than reassigned, and their
            // elements are deleted before the signee update.
            if (signer.isAnonymousLocal) {

                val deleteSigneeElement = SigneeElements()
                deleteSigneeElement.signee_id = originSigner.id

                val anonymousSignElements = originSigner.fetchElements()
                localSignElements.addAll(anonymousSignElements)
                deleteSignatureElements.add(deleteSigneeElement)
                continue
            }
            val signee = SigneeElements()
            signee.signee_id = originSigner.id
            signee.user_id = signer.owner.userId
            signee.teamId = signer.owner.groupId

            val originElements = originSigner.fetchElements()
            // The update lists the ids of the elements the matched signee already holds.
            signee.elements = originElements.map { it.id }

            updateSigneeElements.add(signee)
        }

        // With nothing to delete, the update runs at once; otherwise it waits for the per-page
        // deletes.
        if (localSignElements.isEmpty()) {
            updateSignees(file, updateSigneeElements, deleteSignatureElements, title)
        } else {
            // Counts the pages that hold at least one queued element. Example: elements on pages
            // p1, p1 and p3, out of pages p1, p2 and p3, give 2, and two delete calls follow.
            var pendingPages = file.pages.count { page -> localSignElements.any { it.elementCurrentSignaturePage == page.getId() } }
            // filter is used here only to iterate; its returned list is discarded, as is the list
            // from the inner filter.
            file.pages.filter {
                val page = it

                val signElements = arrayListOf<SignatureElement>()

                localSignElements.filter {
                    val localSignEle = it

                    if (localSignEle.elementCurrentSignaturePage == page.getId()) {
                        signElements.add(localSignEle)
                    }

                    return@filter true
                }

                if (signElements.isNotEmpty()) {

                    mInteractorImpl.deleteSignatureElements(file.getObjectId(), page.getId(), signElements, object : ResultCallback<Void> {
                        override fun onSuccess(response: Void?) {
                            // The update and save run once, after the last page has its elements
                            // deleted.
                            pendingPages--
                            if (pendingPages == 0) {
                                updateSignees(file, updateSigneeElements, deleteSignatureElements, title)
                            }
                        }

                        override fun onError2(errorCode: Int, message: String?) {
                            // A failed page keeps the count above zero, so updateSignees never
                            // runs for this attempt, even if other pages succeed.
                            view?.hideProgress()
                            view?.onNetworkError(errorCode == 3000)
                        }

                    })
                }

                return@filter true
            }
        }

    }


    /**
     * Sends the updated and deleted signees in one call; saving the title follows only if that
     * call succeeds.
     */
    private fun updateSignees(file: SignDocument, updateSigneeElements: MutableList<SigneeElements>, deleteSigneeElements: MutableList<SigneeElements>, title: String) {

        mInteractorImpl.updateSigneeElements(file, null, updateSigneeElements, deleteSigneeElements, object : ResultCallback<Void> {
            override fun onSuccess(response: Void?) {

                saveWithTitle(file, title)
            }

            override fun onError2(errorCode: Int, message: String?) {
                view?.hideProgress()
                view?.onNetworkError(errorCode == 3000)
            }

        })
    }

    private fun saveWithTitle(file: SignDocument, title: String) {

        // The file's object id names the board whose documents are checked for name clashes.
        val binderId = file.getObjectId()

        resolveUniqueName(binderId, title, object : ResultCallback<String?> {
            override fun onSuccess(response: String?) {
                // response is the resolved name; SignatureCallback ends the flow by hiding
                // progress and showing the saved file or the error.
                mInteractorImpl.updateSignatureFileTitle(file, response, null, SignatureCallback(this@SelectSignersPresenter, file))
            }

            override fun onError2(errorCode: Int, message: String?) {
                view?.hideProgress()
                view?.onNetworkError(errorCode == 3000)
            }
        })

    }

    /**
     * Fetches the documents of dstBinderId through a new interactor subscribed to that board;
     * FileNameCallback picks the name and clears that interactor's cache.
     */
    private fun resolveUniqueName(dstBinderId: String, name: String, callback: ResultCallback<String?>) {
        val board = Board(dstBinderId)
        val interactor = BinderFileFolderInteractorImpl()
        interactor.subscribeEvents(board, null, null)
        interactor.fetchBinders(FileNameCallback(name, callback, interactor))
    }

}
