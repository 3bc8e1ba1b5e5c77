/*
 * Drives the commit of an e-signature action and reports progress through the commitState and
 * fileErrorEvents LiveData. commit first makes sure every signee of currentSignature is a member
 * of the resolved binder, inviting or accepting them as needed. It then picks one of three paths
 * by mode: flowMode builds a flow step from a view token, binderMode saves or resubmits the edited
 * signature, and otherwise the file is renamed if needed and completed. Editing a signature
 * through tempBaseObject resets its status, copies the page elements onto it, saves its details
 * and can reopen it. commitChanges is separate and reports through saveState, but it can flag the
 * session so that a later binder-mode commit takes the save path.
 */
package com.belrazo.binder.ui.pageview.sign

import app.feed.FeedAdapter as FlowStep
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.ActionLoadState
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.flow.step.FlowStepViewModel
import com.belrazo.util.Log
import app.interactor.AppContext
import app.model.Payload
import app.interactor.BinderFileFolderInteractorImpl
import app.interactor.BinderInteractor
import app.interactor.BoardCreator
import app.interactor.ResultCallback
import app.interactor.SignatureInteractorImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import app.model2.BinderPage
import app.model2.Board
import app.model2.BoardCollaborator
import app.model2.Entity
import app.model2.PageElement
import app.model2.SignatureElement
import app.model2.SignatureField
import app.model2.SignDocument
import app.model2.SigneeElements
import app.model2.Submission
import app.model2.User
import app.model2.WorkflowStep
import org.greenrobot.eventbus.EventBus
import app.action2.ActionObjectSubscriber
import app.media2.BinderUtil
import app.media2.MediaUtils
import app.media2.PostActivityUtil
import app.media2.SignFlow
import java.util.UUID

/**
 * View model for an e-signature action; the mode flags and ids are set through the setters below
 * before commit, and they decide which path commit takes and which board it works against.
 */
class ESignViewModel : ActionViewModel<SignDocument>() {
    /**
     * Posted to saveState by commitChanges only; the commit paths report ActionStatus values on
     * commitState instead.
     */
    enum class CommitState {
        NONE, COMMITTING, COMMITTED, FAILED
    }

    private var newSignature = true
    private var currentSignature: SignDocument? = null
    /**
     * Used as the board for flow-step updates, validity checks and member checks;
     * resolveBinderTarget falls back to the temp object's objectId when this is empty.
     */
    private var targetBinderId: String? = null
    private var signerId: String? = null
    /**
     * Becomes the id of the SignDocument whose content-library use count is raised, next to
     * pendingName as its objectId.
     */
    private var objectId: String? = null
    /**
     * When both this and targetBinderId are non-empty, a binder-mode commit with pending changes
     * goes to saveSignatureFile; it also gates isEditMode in binder mode.
     */
    private var signatureTitle: String? = null
    private var continueAfterSave = false
    /**
     * When set, onCleanup and a continue-after-save completion raise the use count for the entity
     * built from it and objectId.
     */
    private var pendingName: String? = null
    private var pendingToken: String? = null
    /**
     * Starts false and is set only by loadSignatureState; persistSignatureFile reopens the
     * signature file only when it is true.
     */
    private var needsReview: Boolean? = false
    private var binderMode = false
    private val saveState = MutableLiveData<CommitState>()
    private var flowMode = false
    /**
     * commit posts COMMITTING at once and branches only after member validation succeeds; flowMode
     * is checked before binderMode, so a view model with both flags set takes the draft path.
     */
    override fun commit() {
        commitState.postValue(ActionStatus.COMMITTING)
        validateMembers(object : ResultCallback<Void?> {
            override fun onSuccess(result: Void?) {
                if (flowMode) {
                    commitWorkflowDraft()
                } else if (binderMode) {
                    commitSignature()
                } else {
                    commitWorkflow()
                }
            }

            // A failed invite ends the commit here, and none of the three paths runs.
            override fun onError2(errorCode: Int, error: String) {
                commitState.postValue(ActionStatus.FAILED)
                fileErrorEvents.value = ActionCommitError(
                        errorCode,
                        error
                    )
            }
        })
    }

    /**
     * Binder-mode path. Pending changes exist when the session flag set by commitChanges is on or
     * enableNotify is true; then the file is saved when a title and binder id are known, the temp
     * object is committed when there is one, and otherwise COMMITTED is posted with nothing sent.
     */
    private fun commitSignature() {
        if (AppContext.getSession().hasPendingSignature() || enableNotify == true) {
            // The flag is cleared before any save starts, so it stays cleared even when the save
            // that follows fails.
            AppContext.getSession().setPendingSignature(false)
            if (!TextUtils.isEmpty(signatureTitle) && !TextUtils.isEmpty(targetBinderId)) {
                saveSignatureFile()
            } else if (tempBaseObject != null) {
                commitTemp()
            } else {
                commitState.postValue(ActionStatus.COMMITTED)
            }
        } else {
            // With no pending changes, only a changed notify flag is sent, with no flow-step
            // template.
            if (isNotifyChanged()) {
                submitSignature(null)
            } else {
                commitState.postValue(ActionStatus.COMMITTED)
            }
        }
    }

    /**
     * Builds a WorkflowStep from targetBinderId and signatureTitle; when its status is 10 the due
     * date goes through calculateExpiry and the temp object is committed, otherwise the draft path
     * runs.
     */
    private fun saveSignatureFile() {
        val step = WorkflowStep()
        step.objectId = targetBinderId
        step.id = signatureTitle
        if (step.status == 10) {
            actionData.dueDate = calculateExpiry(actionData.dueDate)
            // commitTemp and the casts below dereference tempBaseObject, so an empty SignDocument
            // is created when there is none.
            if (tempBaseObject == null) {
                tempBaseObject = SignDocument()
            }
            (tempBaseObject as SignDocument).objectId = step.baseObject?.objectId
            (tempBaseObject as SignDocument).id = step.baseObject?.id
            commitTemp()
        } else {
            commitWorkflowDraft()
        }
    }

    /**
     * COMMITTED is posted on success and on error alike, so a failed use-count update never turns
     * a finished commit into a failure.
     */
    private fun updateSignatureEntity(entity: Entity) {
        BinderUtil.increaseContentLibraryUsedCount(entity, object : ResultCallback<Void?> {
            override fun onSuccess(result: Void?) {
                commitState.postValue(ActionStatus.COMMITTED)
            }

            override fun onError2(errorCode: Int, error: String) {
                commitState.postValue(ActionStatus.COMMITTED)
            }
        })
    }

    /**
     * Collects the actors of currentSignature's signees (none when it or its signees are null) and
     * checks them against the members of the resolved binder. toInvite is invited with all three
     * flags false, and only after that succeeds is toAccept invited with all three flags true.
     * When both lists are empty the callback succeeds at once, and the first error is passed to
     * the callback and stops the chain.
     */
    private fun validateMembers(callback: ResultCallback<Void?>) {
        val binder = resolveBinderTarget()
        val signees = currentSignature?.signees
        val actors = ArrayList<User>()
        if (signees != null) {
            for (s in signees) {
                actors.add(s.actor)
            }
        }
        val interactor = BoardCreator(binder)
        val members = interactor.members
        // Example: an actor who is a team collaborator of the binder lands in toAccept; an actor
        // who is not a member, not in the workflow roles and not in a binder team lands in
        // toInvite; anyone else lands in neither list.
        val (toInvite, toAccept) = partitionActors(actors, members)
        if (toInvite.isEmpty() && toAccept.isEmpty()) {
            callback.onSuccess(null)
        } else if (toInvite.isNotEmpty()) {
            interactor.inviteMembers(
                toInvite,
                false,
                false,
                false,
                object : ResultCallback<Void?> {
                    override fun onSuccess(result: Void?) {
                        if (toAccept.isNotEmpty()) {
                            interactor.inviteMembers(
                                toAccept,
                                true,
                                true,
                                true,
                                object : ResultCallback<Void?> {
                                    override fun onSuccess(result: Void?) {
                                        callback.onSuccess(null)
                                    }

                                    override fun onError2(errorCode: Int, error: String) {
                                        callback.onError2(errorCode, error)
                                    }
                                })
                        } else {
                            callback.onSuccess(null)
                        }
                    }

                    override fun onError2(errorCode: Int, error: String) {
                        callback.onError2(errorCode, error)
                    }
                })
        } else if (toAccept.isNotEmpty()) {
            // Reached only when toInvite is empty, so the accept call is the only request made.
            interactor.inviteMembers(
                toAccept,
                true,
                true,
                true,
                object : ResultCallback<Void?> {
                    override fun onSuccess(result: Void?) {
                        callback.onSuccess(null)
                    }

                    override fun onError2(errorCode: Int, error: String) {
                        callback.onError2(errorCode, error)
                    }
                })
        }
    }

    /**
     * enableNotify (parallel with the previous step) is sent only when it changed; otherwise null
     * goes in its place.
     */
    private fun submitSignature(flowStepTemplate: FlowStep?) {
        // The template is null when called from commitSignature and built from a view token when
        // called from commitWorkflowDraft; the custom-folder values always come from actionData.
        // Success posts a Payload(230) event before COMMITTED.
        SignatureInteractorImpl().updateFlowStep(
            targetBinderId, signatureTitle,
            if (isNotifyChanged()) enableNotify else null,
            flowStepTemplate, actionData.hasCustomFolder,
            actionData.customFolderName,
            object : ResultCallback<Void?> {
                override fun onSuccess(result: Void?) {
                    val e = Payload(230)
                    EventBus.getDefault().post(e)
                    commitState.postValue(ActionStatus.COMMITTED)
                }

                override fun onError2(errorCode: Int, error: String) {
                    commitState.postValue(ActionStatus.FAILED)
                    fileErrorEvents.value = ActionCommitError(errorCode, error)
                }
            })
    }

    /**
     * Default path, also used by commitAction. It checks the title against files in the board
     * named by currentSignature's objectId and renames the file first only when the name found
     * differs from actionData.title. When currentSignature is null nothing runs.
     */
    fun commitWorkflow() {
        currentSignature?.let {
            renameFileIfDuplicate(it.objectId, actionData.title,
                object : ResultCallback<String?> {
                    override fun onSuccess(title: String?) {
                        // Example: a title "Contract" that appears once comes back unchanged and
                        // the file is finalized directly; one that appears twice comes back as a
                        // unique name, so the title is updated before finalizing.
                        if (actionData.title == title) {
                            finalizeSignatureFile()
                        } else {
                            SignatureInteractorImpl().updateSignatureFileTitle(it, title, null,
                                object : ResultCallback<Void?> {
                                    override fun onSuccess(result: Void?) {
                                        finalizeSignatureFile()
                                    }

                                    override fun onError2(errorCode: Int, error: String) {
                                        commitState.postValue(ActionStatus.FAILED)
                                        fileErrorEvents.value = ActionCommitError(
                                                errorCode,
                                                error
                                            )
                                    }
                                })
                        }
                    }

                    override fun onError2(errorCode: Int, error: String) {
                        commitState.postValue(ActionStatus.FAILED)
                        fileErrorEvents.value = ActionCommitError(errorCode, error)
                    }
                })
        }

    }

    /**
     * Subscribes a folder interactor to a Board built from dstBinderId, fetches its files and
     * hands back either the name or a unique variant from MediaUtils.getUniqueName built against
     * all file names. A fetch error hands back the name unchanged, so renaming never fails the
     * commit. The interactor's cache is cleared after the callback returns, on both outcomes.
     */
    private fun renameFileIfDuplicate(
        dstBinderId: String,
        name: String,
        callback: ResultCallback<String?>
    ) {
        val binder = Board(dstBinderId)
        val interactor = BinderFileFolderInteractorImpl()
        interactor.subscribeEvents(binder, null, null)
        interactor.fetchFolders(object : ResultCallback<List<SignDocument>> {
            override fun onSuccess(existingFiles: List<SignDocument>) {
                val names = ArrayList<String>(existingFiles.size)
                for (file in existingFiles) {
                    names.add(file.name)
                }
                // more than one match means another file already uses this name
                var count = 0
                for (fileName in names) {
                    if (fileName == name) {
                        count++
                    }
                    // Counting stops at the second match, since only whether the count exceeds one
                    // matters; example: names [A, B, A] and name A reach 2 on the third entry,
                    // while [A, B] leaves 1 and A is kept.
                    if (count > 1) {
                        break
                    }
                }
                if (count > 1) {
                    callback.onSuccess(MediaUtils.getUniqueName(name, names))
                } else {
                    callback.onSuccess(name)
                }
                interactor.clearCache()
            }

            override fun onError2(errorCode: Int, error: String) {
                callback.onSuccess(name)
                interactor.clearCache()
            }
        })
    }

    /**
     * The board named by targetBinderId must be valid; in binder mode the workflowStep must also
     * exist and have status 0.
     */
    override fun canCommitWorkflow(): Boolean {
        if (Board(targetBinderId).isValid()) {
            if (binderMode) {
                val flowStepFromTemp = workflowStep
                if (flowStepFromTemp == null || flowStepFromTemp.status != 0) {
                    return false
                }
            }
            return true
        }
        return false
    }

    /**
     * Only when a step is cached, the step progress and workflow are copied from the
     * FlowStepViewModel instance, falling back to 0f and null when there is no instance.
     */
    fun onBinderLoadSuccess() {
        if (cachedStep != null) {
            cachedOrderNum =
                if (FlowStepViewModel.instance != null) FlowStepViewModel.instance!!.stepProgress else 0f
            cachedWorkflow =
                if (FlowStepViewModel.instance != null) FlowStepViewModel.instance!!.workflow else null
            Log.d(
                TAG,
                "onBinderLoadSuccess: cachedStepOrder=" + cachedOrderNum + ", cachedFlow=" + cachedWorkflow
            )
        }
    }

    /**
     * Raises the use count for the pending entity; the count update also posts COMMITTED on
     * commitState.
     */
    override fun onCleanup() {
        if (pendingName != null) {
            val sf = SignDocument()
            sf.objectId = pendingName
            sf.id = objectId
            updateSignatureEntity(sf)
        }
    }

    fun cancel() {
    }

    /**
     * Reports a successful load at once; nothing is fetched.
     */
    fun load() {
        globalEvents.postValue(ActionLoadState.SUCCESS)
    }

    /**
     * && binds tighter than ||, so flowMode alone gives true, while binderMode needs a non-empty
     * signatureTitle; example: flowMode false, binderMode true, title "" gives false.
     */
    override fun isEditMode(): Boolean {
        return flowMode || binderMode && !TextUtils.isEmpty(signatureTitle)
    }

    /**
     * These hooks enter the same paths commit chooses by mode, but they skip the COMMITTING post
     * and member validation.
     */
    override fun commitAction() {
        commitWorkflow()
    }

    override fun commitFlowStep() {
        commitWorkflowDraft()
    }

    override fun commitWithBaseObject() {
        commitTemp()
    }

    override fun initData() {
        load()
    }

    /**
     * The reopened signature's step runs in parallel with the previous one (enableNotify): the
     * flow step is updated with that flag, as submitSignature sends it. Without the temp binder
     * the step was edited in, nothing is sent.
     */
    private fun sendNotification(tempBinder: Board?) {
        // A null tempBinder means nothing is sent.
        tempBinder ?: return
        // Unlike submitSignature, enableNotify is sent whether or not it changed, with no template
        // or folder values. Errors are only logged, and the caller posts its status without
        // waiting for this call.
        SignatureInteractorImpl().updateFlowStep(
            targetBinderId, signatureTitle, enableNotify, null, null, null,
            object : ResultCallback<Void?> {
                override fun onSuccess(result: Void?) {}

                override fun onError2(errorCode: Int, error: String?) {
                    Log.e(TAG, "sendNotification: errorCode=$errorCode, message=$error")
                }
            })
    }

    fun setTargetBinderId(targetBinderId: String?) {
        this.targetBinderId = targetBinderId
    }

    fun getTargetBinderId(): String? {
        return targetBinderId
    }

    fun setObjectId(objectId: String?) {
        this.objectId = objectId
    }

    fun getObjectId(): String? {
        return objectId
    }

    fun setSignerId(signerId: String?) {
        this.signerId = signerId
    }

    fun setPendingToken(pendingToken: String?) {
        this.pendingToken = pendingToken
    }

    fun setPendingName(pendingName: String?) {
        this.pendingName = pendingName
    }

    fun getPendingName(): String? {
        return pendingName
    }

    fun setSignatureTitle(signatureTitle: String?) {
        this.signatureTitle = signatureTitle
    }

    fun getSignatureTitle(): String? {
        return signatureTitle
    }

    /**
     * The subscriber is created on the first call and reused afterwards, so later calls subscribe
     * more files to the same object; onCleared cleans it up.
     */
    fun setSignatureFile(signatureFile: SignDocument) {
        if (timer == null) {
            timer = ActionObjectSubscriber()
        }
        timer?.subscribeToBaseObject(signatureFile)
    }

    fun getNeedsReview(): Boolean? {
        return needsReview
    }

    override fun onCleared() {
        super.onCleared()
        if (timer != null) {
            timer?.cleanup()
        }
    }

    fun setCurrentSignature(currentSignature: SignDocument?) {
        this.currentSignature = currentSignature
    }

    fun getCurrentSignature(): SignDocument? {
        return currentSignature
    }

    fun getSaveState(): MutableLiveData<CommitState> {
        return saveState
    }

    /**
     * Saves the title, description, due date and folder edited in actionData onto currentSignature
     * and reports through saveState. In binder mode a difference in any of these marks the session
     * as having a pending signature, which sends a later commitSignature down the save path.
     * Example: the same title but a changed due date counts as dirty; the folder name counts only
     * while a custom folder is on.
     */
    fun commitChanges() {
        val sig = currentSignature ?: return
        val isDirty = binderMode && (!TextUtils.equals(
            actionData.title,
            sig.name
        ) || !TextUtils.equals(
            actionData.description,
            sig.description
        ) || actionData.dueDate != sig.dueDate
                || actionData.hasCustomFolder != sig.hasCustomFolder() || (actionData.hasCustomFolder && actionData.customFolderName != sig.customFolderName))
        if (isDirty) {
            AppContext.getSession().setPendingSignature(true)
        }
        saveState.postValue(CommitState.COMMITTING)
        // The template flag is read from currentSignature only in binder or flow mode; otherwise
        // false is sent.
        val isTemplate = if (binderMode || flowMode) currentSignature!!.isTemplate else false
        // The folder flag is sent only when it differs from the signature, and the folder name
        // only when a custom folder is on and the name differs; null is sent otherwise. Example:
        // both have a custom folder, named "Q2" in actionData and "Q1" on the signature, so the
        // flag goes as null and the name as "Q2".
        SignatureInteractorImpl().updateSignatureFileDetails(
            sig, actionData.title,
            actionData.description,
            actionData.dueDate,
            isTemplate,
            currentSignature!!.isSignByOrder, false, false,
            if (actionData.hasCustomFolder != sig.hasCustomFolder()) actionData.hasCustomFolder else null,
            if (actionData.hasCustomFolder && actionData.customFolderName != sig.customFolderName) actionData.customFolderName else null,
            object : ResultCallback<Void?> {
                override fun onSuccess(result: Void?) {
                    saveState.postValue(CommitState.COMMITTED)
                }

                override fun onError2(errorCode: Int, error: String) {
                    saveState.postValue(CommitState.FAILED)
                }
            })
    }

    /**
     * Requires a targetBinder, and returns with no status posted when there is none;
     * currentSignature and its signees must be non-null for the loop below. A fresh BoardCreator
     * loads the binder, and the signature file is completed with it.
     */
    private fun finalizeSignatureFile() {
        val binder = targetBinder ?: return
        val binderInteractor = BoardCreator()
        binderInteractor.setListener(null)
        binderInteractor.loadBinder(binder.objectId, null)
        // Completion is wrapped so it can run either at once or only after the team members below
        // are invited.
        val runnable = Runnable {
            currentSignature?.let {
                binderInteractor.completeSignatureFile(it, object : ResultCallback<Void?> {
                    override fun onSuccess(result: Void?) {
                        PostActivityUtil.logESignRequestCreated(
                            currentSignature,
                            currentSignature!!.objectId
                        )
                        // When continuing after save with a pending name, COMMITTED comes from
                        // updateSignatureEntity rather than from here.
                        if (continueAfterSave) {
                            val file = SignDocument()
                            file.objectId = pendingName
                            file.id = objectId
                            // With continueAfterSave set but no pending name, there is no entity
                            // to update, so COMMITTED is posted here.
                            if (pendingName != null) {
                                updateSignatureEntity(file)
                            } else {
                                commitState.postValue(ActionStatus.COMMITTED)
                            }
                        } else {
                            commitState.postValue(ActionStatus.COMMITTED)
                        }
                    }

                    override fun onError2(errorCode: Int, error: String) {
                        commitState.postValue(ActionStatus.FAILED)
                        fileErrorEvents.value = ActionCommitError(errorCode, error)
                    }
                })
            }
        }
        // Only signees whose actor is a team BoardCollaborator are collected; their invite must
        // succeed before completion runs, and a failure skips completion and posts FAILED.
        val teamUserIds = ArrayList<String>()
        val signees = currentSignature?.signees
        for (signee in signees!!) {
            val actor = signee.actor
            if (actor is BoardCollaborator && actor.isFromTeam()) {
                teamUserIds.add(actor.userId)
            }
        }
        if (teamUserIds.isEmpty()) {
            runnable.run()
        } else {
            binderInteractor.inviteMembers(
                teamUserIds,
                true,
                true,
                true,
                object : ResultCallback<Void?> {
                    override fun onSuccess(result: Void?) {
                        runnable.run()
                    }

                    override fun onError2(errorCode: Int, error: String) {
                        Log.e(
                            TAG,
                            "finalizeSignatureFile - onError() called with: errorCode = {}, message = {}",
                            errorCode,
                            error
                        )
                        commitState.postValue(ActionStatus.FAILED)
                        fileErrorEvents.value = ActionCommitError(errorCode, error)
                    }
                })
        }
    }

    fun getBinderMode(): Boolean {
        return binderMode
    }

    fun setBinderMode(binderMode: Boolean) {
        this.binderMode = binderMode
    }

    fun getFlowMode(): Boolean {
        return flowMode
    }

    fun setFlowMode(flowMode: Boolean) {
        this.flowMode = flowMode
    }

    fun getNewSignature(): Boolean {
        return newSignature
    }

    fun setNewSignature(newSignature: Boolean) {
        this.newSignature = newSignature
    }

    fun getContinueAfterSave(): Boolean {
        return continueAfterSave
    }

    fun setContinueAfterSave(continueAfterSave: Boolean) {
        this.continueAfterSave = continueAfterSave
    }

    /**
     * Generates a view token for currentSignature's objectId and builds a FlowStep from objectId,
     * token and signature. In flow mode the workflow is created and the step added on the main
     * dispatcher, with a null token passed as ""; otherwise the flow step is submitted with this
     * template.
     */
    fun commitWorkflowDraft() {
        BinderUtil.generateViewToken(
            currentSignature?.objectId,
            object : ResultCallback<String?> {
                override fun onSuccess(result: String?) {
                    val flowStepTemplate: FlowStep? = FlowStep(
                        currentSignature?.objectId,
                        result,
                        currentSignature
                    )
                    if (flowMode) {
                        currentSignature?.let {
                            MainScope().launch {
                                launch(Dispatchers.Main) {
                                    // createWorkflow is called before addFlowStep, inside the same
                                    // launched block.
                                    createWorkflow()
                                    addFlowStep(
                                        it,
                                        result ?: "",
                                        it.objectId
                                    )
                                }
                            }
                        }
                    } else {
                        submitSignature(flowStepTemplate)
                    }
                }

                override fun onError2(errorCode: Int, error: String) {
                    commitState.postValue(ActionStatus.FAILED)
                    fileErrorEvents.value = ActionCommitError(errorCode, error)
                }
            })
    }

    /**
     * Runs only with a currentSignature, and requires tempBaseObject to be a non-null
     * SignDocument. The signing flag and needsReview are taken from it first. Then, in order, its
     * status is reset, page elements are synced and its details are persisted; a failure at any
     * step posts FAILED with the error.
     */
    fun commitTemp() {
        if (currentSignature != null) {
            actionData.signing = (tempBaseObject as SignDocument?)!!.isSigning
            // needsReview must be computed before persistSignatureFile reads it in the last step.
            loadSignatureState()
            val callback = object : ResultCallback<Void?> {
                override fun onSuccess(result: Void?) {
                    persistSignatureFile(tempBaseObject!!)
                }

                override fun onError2(errorCode: Int, error: String) {
                    commitState.postValue(ActionStatus.FAILED)
                    fileErrorEvents.value = ActionCommitError(errorCode, error)
                }
            }
            SignatureInteractorImpl().resetSignatureStatus(
                tempBaseObject,
                object : ResultCallback<Void?> {
                    override fun onSuccess(result: Void?) {
                        syncPageElements(
                            currentSignature!!,
                            tempBaseObject!!,
                            callback
                        )
                    }

                    override fun onError2(errorCode: Int, error: String) {
                        commitState.postValue(ActionStatus.FAILED)
                        fileErrorEvents.value = ActionCommitError(errorCode, error)
                    }
                })
        }
    }

    /**
     * As called from commitTemp, tempSignature is currentSignature and orgSignature is
     * tempBaseObject. The elements of tempSignature are rebuilt on orgSignature's pages and sent
     * together with orgSignature's existing elements. The returned elements are grouped per
     * signee, which updateSigneeElements needs, and sent with one signee-id entry per orgSignature
     * signee.
     */
    private fun syncPageElements(
        tempSignature: SignDocument, orgSignature: SignDocument,
        callback: ResultCallback<Void?>
    ) {
        val pageElements: List<SigneeElements> = buildPageElementsForAdd(orgSignature)
        val addPageElements: List<PageElement> = copyOrderedElements(orgSignature)
        val initialValues = buildTempElements(tempSignature, orgSignature)
        val interactor = SignatureInteractorImpl()
        interactor.updatePageElements(orgSignature, initialValues, null,
            addPageElements, object : ResultCallback<List<PageElement>> {
                override fun onSuccess(result: List<PageElement>?) {
                    result?.let {
                        val list: List<SigneeElements> =
                            mergePageElements(result, initialValues)
                        interactor.updateSigneeElements(
                            orgSignature, list, null, pageElements,
                            callback
                        )
                    }
                }

                override fun onError2(errorCode: Int, error: String) {
                    callback.onError2(errorCode, error)
                }
            })
    }

    /**
     * Matches each returned element to the input with the same clientUuid and groups element ids
     * under that input's tempSignee, keeping the order in which signees first appear. Example:
     * returned e1 (u1) and e2 (u2), inputs u1 and u2 both for signee S, give one SigneeElements
     * for S with [e1, e2]; returned elements with no match are dropped.
     */
    private fun mergePageElements(
        pageElements: List<PageElement>,
        addPageElements: List<PageElement>
    ): List<SigneeElements> {
        val signeeElementsMap: MutableMap<Submission, MutableList<String>> = LinkedHashMap()
        for (newPE in pageElements) {
            for (addPE in addPageElements) {
                if (addPE.clientUuid == newPE.clientUuid) {
                    val signee = addPE.tempSignee
                    val ids = signeeElementsMap.getOrPut(signee) { ArrayList() }
                    ids.add(newPE.elementId)
                    break
                }
            }
        }

        val result = ArrayList<SigneeElements>(signeeElementsMap.size)
        for ((signee, elementIds) in signeeElementsMap) {
            val se = SigneeElements(
                signee.actor.userId,
                signee.actor.groupId,
                elements = elementIds,
                orderNumber = signee.orderNumber
            )
            result.add(se)
        }
        return result.toList()
    }

    /**
     * Leaves needsReview unchanged when the temp object has no signees. Any submitted signee
     * forces true. For a sign-by-order currentSignature, a change of first signer gives true and
     * otherwise keeps the earlier value.
     */
    private fun loadSignatureState() {
        val signees = tempBaseObject?.signees ?: return
        if (signees.any { it.isSubmitted }) {
            needsReview = true
            return
        }
        if (currentSignature?.isSignByOrder == true) {
            val oldFirstUserId = currentSignature?.signees?.firstOrNull()?.actor?.userId
            val newFirstUserId = tempBaseObject?.signees?.firstOrNull()?.actor?.userId
            if (oldFirstUserId != newFirstUserId) {
                needsReview = true
            }
        } else {
            // Example: old users {A, B} and new {A, C} give true because B is missing; old {A} and
            // new {A, B} give false. When the temp object signs by order, more than one old user
            // gives true.
            val oldUserIds: Set<String> =
                currentSignature?.signees?.map { it.actor.userId }?.toSet() ?: emptySet()
            val newUserIds = signees.map { it.actor.userId }.toSet()
            needsReview = if (tempBaseObject?.isSignByOrder == true) {
                oldUserIds.size > 1
            } else {
                oldUserIds.any { it !in newUserIds }
            }
        }
    }

    private fun partitionActors(
        actors: List<User>,
        existingMembers: List<BoardCollaborator>
    ): Pair<List<String>, List<String>> {
        // Only ensure collaborators for signer Actors that are NOT already collaborators,
        // not in the workflow roles, and not in the binder's team.
        val toInvite = ArrayList<String>()
        val toAccept = ArrayList<String>()
        for (actor in actors) {
            // Team membership is checked first and wins, so a team collaborator goes to toAccept
            // even when it also appears in the workflow roles or a binder team.
            val containsInMembers = existingMembers.any { it.userId == actor.userId }
            val teamsContain = existingMembers.any {
                it.userId == actor.userId && it.isFromTeam()
            }
            val containsInWorkflow: Boolean =
                workflow?.roles?.any { it.userId == actor.userId } == true
            val binder = resolveBinderTarget()
            // A binder team matches on the actor's groupId, not its userId; the binder is resolved
            // again for each actor.
            val containsInBinderTeam = binder?.teams?.any { it.groupId == actor.groupId } == true
            if (teamsContain) {
                toAccept.add(actor.userId)
                continue
            }
            if (!containsInMembers && !containsInWorkflow && !containsInBinderTeam) {
                toInvite.add(actor.userId)
            }
        }
        return Pair(toInvite, toAccept)
    }

    /**
     * One entry per signee carrying only its id, in signee order.
     */
    private fun buildPageElementsForAdd(orgSignature: SignDocument): List<SigneeElements> {
        val signeeElements = ArrayList<SigneeElements>()
        val signees = orgSignature.signees
        for (signee in signees) {
            signeeElements.add(
                SigneeElements(signee_id = signee.id)
            )
        }
        return signeeElements.toList()
    }

    /**
     * Flattens every signee's elements in signee order, keeping only the page id and element id.
     */
    private fun copyOrderedElements(orgSignature: SignDocument): List<PageElement> {
        val addPageElements = ArrayList<PageElement>()
        orgSignature.signees.forEach { ws: Submission ->
            val elements: MutableList<PageElement> = ArrayList()
            ws.fetchElements().forEach { wse: SignatureField ->
                val pe = PageElement()
                pe.setPageId(wse.elementCurrentSignaturePage)
                pe.elementId = wse.id
                elements.add(pe)
            }
            addPageElements.addAll(elements)
        }
        return addPageElements.toList()
    }

    /**
     * Each element of tempSignature is moved to the page at the same index in orgSignature.
     * Example: temp pages [p1, p2] and org pages [q1, q2] send an element on p2 to q2. Every
     * element's page must be among tempSignature's pages, and orgSignature needs at least as many
     * pages.
     */
    private fun buildTempElements(
        tempSignature: SignDocument,
        orgSignature: SignDocument
    ): List<PageElement> {

        val tempPageIds = ArrayList<String>()
        tempSignature.pages.forEach { page: BinderPage -> tempPageIds.add(page.id) }

        val orgPageIds = ArrayList<String>()
        orgSignature.pages.forEach { page: BinderPage -> orgPageIds.add(page.id) }

        val initialValues = ArrayList<PageElement>()
        tempSignature.signees.forEach { ws: Submission ->
            val elements: MutableList<PageElement> = ArrayList()
            ws.fetchElements().forEach { wse: SignatureField ->
                val pe = PageElement()
                pe.setPageId(orgPageIds[tempPageIds.indexOf(wse.elementCurrentSignaturePage)])
                pe.setSvgTag(SignFlow.getElementText(wse))
                pe.type = wse.svgTagType
                pe.tempSignee = wse.signee
                // A fresh UUID per element is the key mergePageElements uses to match server
                // results back to their signee.
                pe.clientUuid = UUID.randomUUID().toString()
                pe.isSelected = wse.isReadonly
                elements.add(pe)
            }
            initialValues.addAll(elements)
        }
        return initialValues.toList()
    }

    /**
     * Outside both modes this is targetBinder, which may be null. In a mode, a Board is built from
     * targetBinderId, or from the temp object's objectId when the id is empty; that fallback
     * requires tempBaseObject to be a SignDocument.
     */
    private fun resolveBinderTarget(): Board? {
        return if (!binderMode && !flowMode) {
            targetBinder
        } else if (TextUtils.isEmpty(targetBinderId)) {
            Board((tempBaseObject as SignDocument).objectId)
        } else {
            Board(targetBinderId)
        }
    }

    /**
     * Writes name, description, sign-by-order and folder from currentSignature, but the due date
     * and signing flag from actionData, onto the given signature. When needsReview is true the
     * file is reopened with the signing flag before the event and COMMITTED are posted. The event
     * code is 230 when the signature has a tempBinder and 229 otherwise.
     */
    private fun persistSignatureFile(signature: SignDocument) {
        val interactor = SignatureInteractorImpl()
        val assigned = actionData.signing
        val sig = currentSignature!!
        interactor.updateSignatureFileDetails(
            signature,
            sig.name,
            sig.description,
            actionData.dueDate,
            signature.isTemplate,
            sig.isSignByOrder,
            true,
            assigned,
            sig.hasCustomFolder(),
            sig.customFolderName,
            object : ResultCallback<Void?> {
                override fun onSuccess(result: Void?) {
                    if (needsReview == true) {
                        interactor.reopenSignatureFile(
                            signature,
                            assigned,
                            object : ResultCallback<Void?> {
                                override fun onSuccess(result: Void?) {
                                    // Called only after a successful reopen; sendNotification
                                    // itself does nothing without a tempBinder.
                                    if (enableNotify == true) {
                                        sendNotification(signature.tempBinder)
                                    }
                                    val e = Payload(
                                        if ((signature.tempBinder != null)
                                        ) 230 else 229
                                    )
                                    EventBus.getDefault().post(e)
                                    commitState.postValue(ActionStatus.COMMITTED)
                                }

                                override fun onError2(errorCode: Int, error: String) {
                                    commitState.postValue(ActionStatus.FAILED)
                                    fileErrorEvents.value = ActionCommitError(
                                            errorCode,
                                            error
                                        )
                                }
                            })
                    } else {
                        val e = Payload(
                            if ((signature.tempBinder != null)
                            ) 230 else 229
                        )
                        EventBus.getDefault().post(e)
                        commitState.postValue(ActionStatus.COMMITTED)
                    }
                }

                override fun onError2(errorCode: Int, error: String) {
                    commitState.postValue(ActionStatus.FAILED)
                    fileErrorEvents.value = ActionCommitError(errorCode, error)
                }
            })
    }

    companion object {
        private const val TAG = "ESignViewModel"
    }

    init {
        // e-signature action type
        actionData.actionType = 210
    }
}
