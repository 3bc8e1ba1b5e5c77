/*
 * Backs a screen that builds, edits and runs a file-request workflow: uploader steps that upload
 * files and reviewer steps that reopen or confirm. When steps are saved, fillObjStepsRequest turns
 * the attachments list into JSON step and step-group create, update and delete requests;
 * initActionData builds the same layout as local StepTemplate objects for a new flow. Uploaded
 * files reach the transaction through attachServerFile, either at once or after a later file
 * update reports them as server files. The shared uploadedFiles map (FileInfo uuid to binder file)
 * links pending files, binder file events and attachment removal. Step submission sets commitState
 * to COMMITTING, then COMMITTED or a failure status.
 */
package app.filerequest

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import app.file.FileInfo
import app.step.StepTemplate
import app.interactor.AppContext
import app.interactor.BinderFileFolderInteractorImpl
import app.interactor.BoardInteractor
import app.interactor.TransactionListInteractor as FileAttachmentInteractor
import app.interactor.ResultCallback
import app.interactor.TransactionInteractor
import app.interactor.WorkspaceService
import app.media2.BinderActionUtil
import app.meet2.TransactionPresenter
import app.model2.BinderPage
import app.model2.Board
import app.model2.BoardCollaborator
import app.model2.FileItem
import app.model2.Folder
import app.model2.FolderItem
import app.model2.Transaction
import app.reference.ReferenceHelper
import app.workflow.AssigneeType
import app.workflow.ExecutionMode
import app.workflow.Quorum
import app.workflow.StepGroup
import app.workflow.StepWrapper
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.binder.ui.action.createStepGroup
import com.belrazo.binder.ui.action.getCompletionType
import com.belrazo.binder.ui.action.getReviewerSteps
import com.belrazo.binder.ui.action.getStepGroupFor
import com.belrazo.util.Log
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class FileRequestViewModel : TransactionViewModel() {

    /**
     * Transaction being edited or acted on; most methods do nothing when it is null.
     */
    var transaction: Transaction? = null
    var templateKey: String? = null

    /**
     * When true, uploaded files are not attached through attachServerFile, and removal is handed
     * to the superclass.
     */
    var supportFiles = false
    /**
     * Whether reviewer steps and a reviewer step group should exist; set from the template in
     * retrieveDataFromTemplate.
     */
    var hasReviewers = true

    /**
     * Created on first use by getTransactionInteractor and released in onCleared.
     */
    private var transactionInteractor: WorkspaceService? = null
    private var fileUpdateInteractor: BoardInteractor? = null
    /**
     * Set once a binder file subscription has been made, so subscribeBinderFiles subscribes at
     * most once per view model.
     */
    private var subscribed = false
    /**
     * Files uploaded but not yet reported as server files; onFilesUpdated removes each one and
     * attaches it once it becomes a server file.
     */
    private val localFiles = ArrayList<FileItem>()

    var role = AssigneeType.UPLOADER
    /**
     * Set to true when transaction entries are loaded or added, or when a reference deletion
     * succeeds.
     */
    val contentChanged = MutableLiveData<Boolean?>()

    init {
        // Default timeout and an ANYONE quorum for a new flow; later calls can overwrite both.
        actionData.timeout = 30
        actionData.quorum = Quorum.ANYONE
    }

    // Marks the request content as changed
    private fun markChanged(changed: Ref.BooleanRef) {
        Log.d(TAG, "contentChanged: ")
        // Each JSON request added by the step builders calls this, so the flag is true exactly
        // when at least one step request was produced.
        changed.element = true
    }

    /**
     * Reassigns the step to the current user, then submits the action only after the reassignment
     * succeeds; on failure commitState becomes FAILED and nothing is submitted.
     */
    private fun reassignAndSubmit(
        viewModel: FileRequestViewModel,
        step: Transaction.TransactionStep,
        action: Transaction.Action?,
    ) {
        val ts = transaction
        if (ts != null) {
            val transactionInteractor = getTransactionInteractor()
            transactionInteractor.fetchTransaction(viewModel.transaction, null)
            // COMMITTING is set before the async call so observers see progress while updateItem
            // runs.
            viewModel.commitState.value = ActionStatus.COMMITTING
            transactionInteractor.updateItem(
                step,
                app.interactor.MyProfileInteractorImpl.getInstance().currentUser.userId,
                "",
                true,
                object : ResultCallback<Void> {
                    override fun onSuccess(response: Void?) {
                        Log.i(TAG, "reassignActionToMyself onCompleted")
                        submitStepRequest(viewModel, step, action)
                    }

                    override fun onError2(errorCode: Int, message: String) {
                        Log.i(TAG, "reassignActionToMyself onError message = $message")
                        viewModel.commitState.value = ActionStatus.FAILED
                    }
                })
        }
    }

    /**
     * Submits the action for the step and maps the callback to commitState: COMMITTED on success,
     * FLOW_STEP_INVALID_STATUS for error code 409, FAILED for any other error.
     */
    private fun submitStepRequest(
        viewModel: FileRequestViewModel,
        step: Transaction.TransactionStep,
        action: Transaction.Action?,
    ) {
        val ts = transaction
        if (ts != null) {
            val transactionInteractor = getTransactionInteractor()
            transactionInteractor.fetchTransaction(viewModel.transaction, null)
            viewModel.commitState.value = ActionStatus.COMMITTING
            transactionInteractor.submitStepData(step, action, 20, null, object : ResultCallback<Void> {
                override fun onSuccess(response: Void?) {
                    Log.i(TAG, "submitStep onCompleted")
                    viewModel.commitState.value = ActionStatus.COMMITTED
                }

                override fun onError2(errorCode: Int, message: String) {
                    Log.i(TAG, "submitStep onError message = $message")
                    if(errorCode == 409){
                        viewModel.commitState.value = ActionStatus.FLOW_STEP_INVALID_STATUS
                    }else {
                        viewModel.commitState.value = ActionStatus.FAILED
                    }
                }
            })
            // Runs right after submitStepData is started, without waiting for its callback.
            TransactionPresenter.sendCallbackRequest(ts, step, action)
        }
    }

    /**
     * Attaches an uploaded server file to the transaction and, on success, replaces every
     * uploadedFiles value equal to serverFile with the returned reference document, so later id
     * matching uses the attached copy. Only the first returned folder is read, and if it holds
     * several documents the last one written wins. Errors are only logged.
     */
    private fun attachServerFile(serverFile: FileItem) {
        Log.d(TAG, "addAttachmentTo: serverFile = {}", serverFile)
        val ts = transaction
        if (ts != null) {
            val attachmentInteractor = FileAttachmentInteractor()
            attachmentInteractor.setBoard(tempBinder)
            attachmentInteractor.fetchItems(targetBinder, ts, serverFile, 0, templateKey,
                    object : ResultCallback<List<Folder?>?> {
                        override fun onSuccess(response: List<Folder?>?) {
                            Log.d(TAG, "addAttachmentTo: success")
                            if (!response.isNullOrEmpty()) {
                                val documents = response[0]!!.referenceFiles
                                if (documents.isNotEmpty()) {
                                    for (doc in documents) {
                                        for ((key, value) in uploadedFiles) {
                                            if (value == serverFile) {
                                                uploadedFiles[key] = doc as FileItem
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        override fun onError2(errorCode: Int, errorMessage: String?) {
                            Log.e(TAG, "addAttachmentTo: errorCode=$errorCode, message=$errorMessage")
                        }
                    })
        }
    }

    /**
     * Each call makes a group with a fresh random UUID, so reviewer groups created by separate
     * calls never share an id.
     */
    private fun createReviewerGroup(): StepGroup {
        val uuid = UUID.randomUUID().toString()
        return StepGroup(uuid, 10, "Reviewer Group")
    }

    /**
     * Appends one JSON request per StepWrapper. An empty stepId means a new step (step_id
     * "new-step", with actions from generateActions); a stepId with an assignee means an update of
     * that step; a stepId with a null assignee means a deletion. orderNumberGenerator receives the
     * position in assignees and orderNumberUpdater receives the number it returned.
     */
    private fun fillAssigneeSteps(
        changed: Ref.BooleanRef,
        ts: Transaction,
        requests: JSONArray,
        assignees: List<StepWrapper>,
        stepGroupId: String?,
        generateActions: (JSONArray) -> Unit,
        orderNumberGenerator: ((Int) -> Int)?,
        orderNumberUpdater: ((Int) -> Unit)?,
    ) {
        // Counts every entry, including skipped and deleted ones, so sequential order numbers can
        // leave gaps: if the second of three uploaders is deleted, the third still gets 300.
        var i = 0
        for (stepItem in assignees) {
            val obj = JSONObject()
            if(TextUtils.isEmpty(stepItem.stepId)){
                Log.d(TAG, "fillObjStepsRequest: add new assignee")
                val actions = JSONArray()
                generateActions(actions)
                obj.put("step_id", "new-step")
                // The order number is generated and reported to the updater before the
                // null-assignee check, so a skipped new entry still moves the value passed to the
                // updater.
                if (orderNumberGenerator != null) {
                    val orderNumber = orderNumberGenerator(i)
                    obj.put("order_number", orderNumber)
                    orderNumberUpdater?.invoke(orderNumber)
                }
                val assignee = stepItem.assignee
                if(assignee == null){
                    Log.w(TAG, "fillObjStepsRequest: assignee at $i is invalid!")
                    i++
                    continue
                }
                // Team-owned collaborators are sent as assignee_team_id using groupId; all other
                // assignees go as assignee_user_id.
                if(assignee is BoardCollaborator){
                    if(assignee.isOwner){
                        obj.put("assignee_team_id", assignee.groupId)
                    }else {
                        obj.put("assignee_user_id", assignee.userId)
                    }
                }else {
                    obj.put("assignee_user_id", assignee!!.userId)
                }
                // Actions are sent as a JSON string, not as a nested array.
                obj.put("actions", actions.toString())
                obj.put("step_group_id", stepGroupId)
                requests.put(obj)
                markChanged(changed)
            }else if(stepItem.assignee != null){
                // Check if the step still exists in current steps
                val stepExists = ts.steps.any { step -> step.id == stepItem.stepId }
                // A stepId missing from ts.steps produces no request at all, so no update is sent
                // for a step the transaction no longer has.
                if(!stepExists) {
                    Log.d(TAG, "fillObjStepsRequest: ${stepItem.stepId} is removed, ignored to update it.")
                    i++
                    continue
                }
                Log.d(TAG, "fillObjStepsRequest: update existing assignee")
                // Updates carry no actions, so the existing step's actions stay as they are.
                obj.put("step_id", stepItem.stepId) // existing
                if (orderNumberGenerator != null) {
                    val orderNumber = orderNumberGenerator(i)
                    obj.put("order_number", orderNumber)
                    orderNumberUpdater?.invoke(orderNumber)
                }
                val assignee = stepItem.assignee
                if(assignee is BoardCollaborator){
                    if(assignee.isOwner){
                        obj.put("assignee_team_id", assignee.groupId)
                    }else {
                        obj.put("assignee_user_id", assignee.userId)
                    }
                }else {
                    obj.put("assignee_user_id", assignee!!.userId)
                }
                obj.put("step_group_id", stepGroupId)
                requests.put(obj)
                markChanged(changed)
            }else {
                // An existing step whose assignee was cleared becomes a delete request carrying
                // only its id.
                Log.d(TAG, "fillObjStepsRequest: remove assignee")
                obj.put("step_id", stepItem.stepId)
                obj.put("is_deleted", true)
                requests.put(obj)
                markChanged(changed)
            }
            i++
        }
    }

    /**
     * Emits one delete request per step and flags the change once per step; an empty list adds
     * nothing and leaves the flag as it was.
     */
    private fun removeSteps(
        requests: JSONArray,
        changed: Ref.BooleanRef,
        steps: List<Transaction.TransactionStep>,
    ) {
        Log.d(TAG, "removeSteps: ")
        for (step in steps) {
            val obj = JSONObject()
            obj.put("step_id", step.id)
            obj.put("is_deleted", true)
            requests.put(obj)
            markChanged(changed)
        }
    }

    /**
     * Creates the interactor on first call and registers a listener that sets contentChanged when
     * entries are loaded or added; later calls return the same instance, so the listener is
     * registered once. The step item callbacks are ignored.
     */
    private fun getTransactionInteractor(): TransactionInteractor {
        if (transactionInteractor == null) {
            transactionInteractor = TransactionInteractor().also {
                it.fetchTransaction(
                        transaction,
                        object : WorkspaceService.EntryListener {
                            override fun onEntriesLoaded(entries: MutableList<Folder?>?) {
                                Log.d(TAG, "onAttachmentsDeleted: $entries")
                                contentChanged.value = true
                            }

                            override fun onEntriesUpdated(entries: MutableList<Folder?>?) {
                            }

                            override fun onEntriesAdded(entries: MutableList<Folder?>?) {
                                Log.d(TAG, "onAttachmentsCreated: $entries")
                                contentChanged.value = true
                            }

                            override fun onItemsLoaded(addedArray: MutableList<Transaction.TransactionStep?>?) {
                            }

                            override fun onItemsUpdated(updatedArray: MutableList<Transaction.TransactionStep?>?) {
                            }

                            override fun onItemsRemoved(deletedArray: MutableList<Transaction.TransactionStep?>?) {
                            }
                        })
            }
        }
        return transactionInteractor as TransactionInteractor
    }

    /**
     * For a step whose assignee isOwner, the current user is invited to the binder and the step is
     * reassigned before submitting; otherwise the action is submitted directly.
     */
    fun submitStepAction(step: Transaction.TransactionStep, action: Transaction.Action) {
        // Invite the current user to the binder and reassign the step before submitting
        if(step.assignee.isOwner){
            val board = Board(transaction?.binderId)
            val uid = app.interactor.MyProfileInteractorImpl.getInstance().currentUser.userId
            BinderActionUtil.inviteUser(board,uid)
            reassignAndSubmit(this, step, action)
        }else {
            submitStepRequest(this, step, action)
        }
    }

    /**
     * Fills requests with step changes and stepGroupRequests with step-group changes, and returns
     * true only if a step request was added. Step-group changes alone set updated, which forces
     * the assignee steps to be rebuilt below, but do not change the return value themselves.
     */
    override fun fillObjStepsRequest(
        ts: Transaction,
        requests: JSONArray,
        stepGroupRequests: JSONArray,
        changed: Boolean,
    ): Boolean {

        val changedRef = Ref.BooleanRef()
        // For a template, each template step that no attachment points to through its stepId gets
        // a delete request.
        if (ts.isTemplate) {
            // remove template steps that no assignee refers to
            ts.steps?.let {
                if (it.isNotEmpty()){
                    for(stepItem in it){
                        val attachment = attachments.find {
                            return@find !TextUtils.isEmpty(it.stepId) && it.stepId == stepItem.id
                        }
                        if(attachment == null) {
                            Log.d(TAG, "fillObjStepsRequest: remove $stepItem from template")
                            val json = JSONObject()
                            json.put("step_id", stepItem.id)
                            json.put("is_deleted", true)
                            requests.put(json)
                        }
                    }
                }
            }
        }
        // Reviewer steps are dropped when the transaction has them but hasReviewers is false.
        val reviwerSteps = ts.getReviewerSteps()
        if (!reviwerSteps.isNullOrEmpty() && !hasReviewers) {
            removeSteps(requests, changedRef, reviwerSteps)
        }
        val isParallel = actionData.executionMode == ExecutionMode.PARALLEL

        var uploaderStepGroupId = ""
        var updated = false
        val uploaderStepGroup = ts.getStepGroupFor(AssigneeType.UPLOADER)
        // The uploader group is deleted in sequential mode, updated when its completion type
        // differs in parallel mode, or created in parallel mode when it is missing. In sequential
        // mode uploaderStepGroupId stays empty, so uploader steps are sent with an empty
        // step_group_id.
        if (!isParallel && uploaderStepGroup != null) {
            // sequential mode does not use an uploader step group
            Log.d(TAG, "fillObjStepsRequest: deleting $uploaderStepGroup...")
            val obj = JSONObject()
            obj.put("step_group_id", uploaderStepGroup.uuid)
            obj.put("is_deleted", true)
            stepGroupRequests.put(obj)
            updated = true
        } else if (isParallel) {
            if (uploaderStepGroup != null) {
                //update existing step group
                if (uploaderStepGroup.completionType != getCompletionType()) {
                    Log.d(TAG, "fillObjStepsRequest: update completion type")
                    val obj = JSONObject()
                    obj.put("step_group_id", uploaderStepGroup.uuid)
                    obj.put("completion_type", getCompletionType())
                    stepGroupRequests.put(obj)
                    updated = true
                } else {
                    Log.d(TAG, "fillObjStepsRequest: completion type not changed")
                }
                // The existing group id is reused whether or not its completion type was updated.
                uploaderStepGroupId = uploaderStepGroup.uuid
            } else {
                //create new group for uploaders
                Log.d(TAG, "fillObjStepsRequest: create new step group")
                val stepGroup = createStepGroup("Uploader Group")
                stepGroupRequests.put(stepGroup.toJson())
                uploaderStepGroupId = stepGroup.uuid
                updated = true
            }
        }

        val reviewerStepGroup = ts.getStepGroupFor(AssigneeType.REVIEWER)

        var reviewerStepGroupId: String = ""
        // With reviewers, the existing reviewer group is reused or a new one is created; without
        // reviewers, an existing group is deleted. reviewerStepGroupId stays empty when no
        // reviewer group is used.
        if(hasReviewers) {
            if (reviewerStepGroup != null){
                Log.d(TAG, "fillObjStepsRequest: completion type not changed")
                reviewerStepGroupId = reviewerStepGroup.uuid
            } else {
                Log.d(TAG, "fillObjStepsRequest: create new step group")
                val stepGroup = createReviewerGroup()
                stepGroupRequests.put(stepGroup.toJson())
                reviewerStepGroupId = stepGroup.uuid
                updated = true
            }
        } else if(reviewerStepGroup != null){
            Log.d(TAG, "fillObjStepsRequest: deleting $reviewerStepGroup...")
            val obj = JSONObject()
            obj.put("step_group_id", reviewerStepGroup.uuid)
            obj.put("is_deleted", true)
            stepGroupRequests.put(obj)
            updated = true
        }

        Log.d(TAG, "fillObjStepsRequest: uploaderGroupId=$uploaderStepGroupId, reviewerGroupId=$reviewerStepGroupId, stepGroupChanged=$updated")
        // Assignee steps are rebuilt unless nothing changed. A flow with no initial transaction
        // but an initial template always counts as changed; with neither, only the group, steps,
        // signing order and option checks apply.
        val unchanged = !updated &&
                (initialTransaction == null || !isAssigneeChanged(initialTransaction!!)) &&
                (initialTransaction != null || initialTemplate == null) &&
                !isStepsChanged(ts) && !isSigningOrderChanged(ts) && !isAssigneeOptionsChanged(ts)
        if(!unchanged){
            // Order number for reviewers, starting at 100 and moved by each uploader step to its
            // own number plus 100. Example: three sequential uploaders get 100, 200 and 300, so
            // reviewers get 400; in parallel mode every uploader gets 100 and reviewers get 200;
            // with no uploader requests reviewers get 100.
            val orderNumber = Ref.IntRef()
            orderNumber.element = 100
            var assignees = attachments.filter { it.assigneeType == AssigneeType.UPLOADER }
            fillAssigneeSteps(changedRef, ts, requests, assignees, uploaderStepGroupId, { actions ->
                // for uploader
                actions.put(uploadAction().toJson())
            }, { i ->
                if(isParallel) {
                    100
                }else {
                    100 * (i + 1)
                }
            }, { i ->
                //always put the reviewers to the end of steps
                orderNumber.element = i + 100
            })
            assignees = attachments.filter { it.assigneeType == AssigneeType.REVIEWER }
            // The reviewer generator ignores the index, so every reviewer step gets the same order
            // number and each reviewer step carries a reopen and a confirm action.
            fillAssigneeSteps(changedRef, ts, requests, assignees, reviewerStepGroupId, { actions ->
                // for reviewer
                actions.put(reopenAction().toJson())
                actions.put(confirmAction().toJson())
            }, { i -> orderNumber.element }, { })
        }
        Log.d(TAG, "fillObjStepsRequest: changed=${changedRef.element}")
        return changedRef.element
    }

    /**
     * Calls loadEntries(null) on the shared interactor, creating it and its listener first if
     * needed.
     */
    fun clearTransactionState() {
        val transactionInteractor = getTransactionInteractor()
        transactionInteractor.loadEntries(null)
    }

    /**
     * Each function builds a new Action on every call; uploaders get the upload action, reviewers
     * get reopen and confirm.
     */
    companion object ActionTemplates {
        private const val TAG = "FileRequestViewModel"

        fun reopenAction() = Transaction.Action(
            "Button1",
            "normal",
            "Reopen",
            "this is payload field",
            "reopened",
            false,
            false,
            false,
            "ACTION_TYPE_REOPEN"
        )

        fun uploadAction() = Transaction.Action(
            "Button1",
            "branding",
            "Upload Files",
            "this is payload field",
            "Uploaded",
            false,
            false,
            false,
            "ACTION_TYPE_UPLOAD"
        )

        fun confirmAction() = Transaction.Action(
            "Button2",
            "branding",
            "Confirm",
            "this is payload field",
            "Confirmed",
            false,
            false,
            false,
            "ACTION_TYPE_CONFIRM"
        )
    }

    /**
     * Subscribes to file events of targetBinder only once, and only when targetBinder is set; a
     * call made while targetBinder is null leaves subscribed false, so a later call can still
     * subscribe. The folder is used for the member fetch after subscribing.
     */
    fun subscribeBinderFiles(folder: FolderItem){
        Log.d(TAG, "subscribeTransactionBinderFileUpdate isSubscribed = {}", subscribed)
        if(!subscribed)
        if(targetBinder != null){
            fileUpdateInteractor = BinderFileFolderInteractorImpl()
            fileUpdateInteractor?.subscribeEvents(targetBinder!!,
                object : BoardInteractor.MemberEventListener {
                    override fun onMembersUpdated(folders: List<FolderItem>?) {
                    }
                    override fun onMembersAdded(folders: List<FolderItem>?) {
                    }
                    override fun onMembersRemoved(folders: List<FolderItem>?) {
                    }
                    override fun onPagesAdded(pages: List<BinderPage>?) {
                    }
                    // Posts to fileEvents the pending FileInfo whose uuid maps to an updated file
                    // with the same id, then returns, so at most one event is posted per callback.
                    override fun onFilesUpdated(files: List<FileItem>?) {
                        if(files != null){
                            for(f in files){
                                for ((key, value) in uploadedFiles) {
                                    if(TextUtils.equals(f.id, value.id)){
                                        val fileInfo = pendingFiles.find {
                                            return@find TextUtils.equals(it.uuid, key)
                                        }
                                        if(fileInfo != null) {
                                            Log.d(TAG, "onBinderFilesUpdated: file=${f}")
                                            fileEvents.value  = fileInfo
                                            return
                                        }
                                    }
                                }
                            }
                        }
                    }
                    override fun onPagesUpdated(pages: List<BinderPage>?) {
                    }
                    override fun onFilesAdded(files: List<FileItem>?) {
                    }
                    override fun onPagesRemoved(pages: List<BinderPage>?) {
                    }
                    override fun onFilesRemoved(files: List<FileItem>?) {
                    }
                    override fun onMemberChanged(folder: FolderItem) {
                    }
                    override fun onRefresh() {
                    }
                },
                null
            )
            fileUpdateInteractor?.fetchMember(folder, null)
            subscribed = true
            Log.d(TAG, "subscribeTransactionBinderFileUpdate  222 isSubscribed = {}", subscribed)
        }
    }

    /**
     * Rebuilds actionData from scratch for a new flow: uploader steps first, then reviewer steps
     * when hasReviewers is true. Attachments without an assignee are skipped. In parallel mode
     * uploaders share one new group and order number 100; in sequential mode they get no group and
     * 100 times their position, starting at 100.
     */
    override fun initActionData() {
        Log.d(TAG, "generateSteps: ")
        actionData.steps.clear()
        actionData.stepGroups.clear()
        val isParallel = actionData.executionMode == ExecutionMode.PARALLEL
        Log.d(TAG, "generateMultiSteps: isParallel=$isParallel")
        var uploaderStepGroup : StepGroup? = null
        if (isParallel) {
            //create new group for uploaders
            val stepGroup = createStepGroup("Uploader Group")
            actionData.stepGroups.add(stepGroup)
            uploaderStepGroup = stepGroup
        }
        val assignees = attachments.filter { step ->
            return@filter step.assignee != null
        }
        val uploaderAssignees = assignees.filter { step ->
            return@filter step.assigneeType == AssigneeType.UPLOADER
        }
        for ((i, stepItem) in uploaderAssignees.withIndex()) {
            val stepData = StepTemplate()
            stepData.assignee = stepItem.assignee
            stepData.orderNum = if (isParallel) 100 else 100 * (i + 1)
            stepData.status = 0
            stepData.stepGroupUuid = uploaderStepGroup?.uuid
            stepData.actions.add(uploadAction())
            actionData.steps.add(stepData)
        }


        // no reviewer steps without reviewers
        if(!hasReviewers)
            return
        // Without uploader steps reviewers get 100. With three sequential
        // uploaders the last is 300, so reviewers share 400.
        val lastOrderNumber = (actionData.steps.lastOrNull()?.orderNum ?: 0) + 100

        //create new group for reviewers
        val reviewerStepGroup = createReviewerGroup()
        actionData.stepGroups.add(reviewerStepGroup)

        val reviewerAssignees = assignees.filter { step ->
            return@filter step.assigneeType == AssigneeType.REVIEWER
        }
        for (stepItem in reviewerAssignees) {
            val stepData = StepTemplate()
            stepData.assignee = stepItem.assignee
            stepData.orderNum = lastOrderNumber
            stepData.status = 0
            stepData.stepGroupUuid = reviewerStepGroup.uuid
            stepData.actions.add(reopenAction())
            stepData.actions.add(confirmAction())
            actionData.steps.add(stepData)
        }
    }
    /**
     * Lets the superclass handle the update first, then attaches each file that was waiting in
     * localFiles once it is reported as a server file. The lookup uses FileItem equality, and
     * removal happens before attaching, so one file is attached at most once through this path.
     */
    override fun onFilesUpdated(files: List<FileItem>?) {
        Log.d(TAG, "onBinderFilesUpdated: files = {}", files)
        super.onBinderFilesUpdated(files)
        if(files != null){
            for (f in files) {
                Log.d(TAG, "onBinderFilesUpdated: f.isServerFile = {}", f.isServerFile)
                Log.d(TAG, "onBinderFilesUpdated localFileList = {}", localFiles)
                if (f.isServerFile && localFiles.contains(f)) {
                    localFiles.remove(f)
                    attachServerFile(f)
                }
            }
        }
    }

    /**
     * With supportFiles set nothing is attached here. Server files are attached right away; local
     * files are queued in localFiles until onFilesUpdated reports them as server files.
     */
    override fun onFileUploaded(file: FileItem){
        if(supportFiles){
            Log.d(TAG, "doActionAfterUploadFileSuccess: enable support files")
            return
        }
        Log.d(TAG, "doActionAfterUploadFileSuccess file.isServerFile = {}", file.isServerFile)
        //attach directly if it is server files
        if(file.isServerFile){
            attachServerFile(file)
        }else {
            //local files are attached once they are reported as server files
            localFiles.add(file)
            Log.d(TAG, "doActionAfterUploadFileSuccess localFileList = {}", localFiles)
        }
    }

    override fun retrieveDataFromTemplate(template: Transaction) {
        super.retrieveDataFromTemplate(template)
        // Reviewers are enabled exactly when the template already has reviewer steps.
        hasReviewers = hasSteps(template)
        actionData.flowName = template.title
        actionData.flowDescription = template.subtitle
    }

    private fun hasSteps(transaction: Transaction) : Boolean{
        val stepList = transaction.getReviewerSteps()
        return !stepList.isNullOrEmpty()
    }
    /**
     * True exactly when the transaction's reviewer step presence differs from hasReviewers:
     * reviewer steps present while hasReviewers is false, or absent while it is true.
     */
    override fun isStepsChanged(transaction: Transaction): Boolean {
        val changed = Ref.BooleanRef()
        if((!transaction.getReviewerSteps().isNullOrEmpty() && !hasReviewers)){
            markChanged(changed)
        }else if(transaction.getReviewerSteps().isNullOrEmpty() && hasReviewers){
            markChanged(changed)
        }
        Log.d(TAG, "stepsChanged: changed=${changed.element}")
        return changed.element
    }

    /**
     * Deletes the first transaction reference that contains the binder file mapped to this
     * FileInfo. If none is found, only posts the FileInfo to uploadFileEvents. The error entry for
     * the uuid is removed in both cases; a null fileInfo does nothing.
     */
    override fun removeAttachment(fileInfo: FileInfo?){
        if(supportFiles){
            Log.d(TAG, "removeAttachment: enable support files")
            super.removeAttachment(fileInfo)
            return
        }
        Log.d(TAG, "removeAttachment: fileInfo=$fileInfo")
        if(fileInfo != null){
            val documents = ArrayList<Folder>()
            val binderFileItem = uploadedFiles[fileInfo.uuid]
            transaction?.getReferences(null)?.find { ref ->
                ref.referenceFiles.any { doc -> doc == binderFileItem }
            }?.let { ref ->
                documents.add(ref)
            }
            if(documents.isNotEmpty()){
                val attachmentInteractor = FileAttachmentInteractor()
                attachmentInteractor.setBoard(targetBinder)
                // contentChanged is set only after the server confirms the deletion; errors are
                // only logged.
                attachmentInteractor.deleteReferences(transaction!!, documents,
                        object : ResultCallback<Void?> {
                            override fun onSuccess(response: Void?) {
                                Log.d(TAG, "removeAttachment: success")
                                contentChanged.value = true
                            }

                            override fun onError2(errorCode: Int, errorMessage: String?) {
                                Log.e(TAG, "removeAttachment: errorCode=" + errorCode
                                       + ", message=" + errorMessage)
                            }
                        })
            }else {
                //the file is not attached yet, only notify its removal
                uploadFileEvents.value = fileInfo
            }
            fileErrors.remove(fileInfo.uuid)
        }
    }

    /**
     * Releases the transaction interactor and clears the file interactor's cache; both may still
     * be null if they were never created.
     */
    override fun onCleared() {
        super.onCleared()
        transactionInteractor?.release()
        fileUpdateInteractor?.clearCache()
    }

    /**
     * Rebuilds pendingFiles and uploadedFiles from the transaction's references: all of them when
     * showAllFiles is true, otherwise only the step's. Pending files that have a recorded error
     * are kept, and every other pending file is dropped before the rebuild.
     */
    fun loadAttachments(step: Transaction.TransactionStep, showAllFiles: Boolean) {
        val remains = ArrayList<FileInfo>()
        for(fileInfo in pendingFiles){
            val ex = fileErrors[fileInfo.uuid]
            if(ex != null) remains. add(fileInfo)
        }

        pendingFiles.clear()
        uploadedFiles.clear()
        pendingFiles.addAll(remains)
        transaction?.let {
            val attachments = if (showAllFiles) {
                it.getReferences(null)
            } else {
                ReferenceHelper.getStepReferences(it, step)
            }
            Log.d(TAG, "loadAttachment: $attachments")
            for (attachment in attachments) {
                for(doc in attachment.referenceFiles){
                    if(doc is FileItem){
                        // A FileInfo is built from the first page's url when its pageType is 60;
                        // any other page type or a missing first page gives a new empty FileInfo.
                        val fileInfo = doc.firstPage?.let {
                            if(it.pageType == 60)
                                FileInfo.fromUrl(it.url)
                            else FileInfo.newInstance()
                        }?: FileInfo.newInstance()
                        fileInfo.name = doc.name
                        pendingFiles.add(fileInfo)
                        // This uuid-to-file mapping is what onFilesUpdated, removeAttachment and
                        // the binder file listener use to find the pending file.
                        uploadedFiles[fileInfo.uuid] = doc
                        //monitor the binderFolder
                        val binderFolder = doc.parentFolder
                        // Called for every file, but only the first successful call subscribes.
                        subscribeBinderFiles(binderFolder)
                    }
                }
            }
            // Posted once after the rebuild, and only when a transaction is set.
            fileEvents.value = null
        }
    }
}
