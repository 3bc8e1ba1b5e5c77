/*
 * Drives creating and editing one to-do action, either copied into a target binder or attached to
 * a workflow step. initData must run first: it fills actionType, the control fields, reminderTime
 * and the assignee in attachments[0] from an existing to-do or a template, and loads the
 * temp-binder copy into secondaryObject. commitAction and commitFlowStep build a new to-do in the
 * temp binder through suspending steps that wrap callbacks. commitWithBaseObject edits an existing
 * to-do by comparing the edited fields with the stored object. Outcomes are reported through
 * commitState, fileErrorEvents and globalEvents.
 */
package app.reminder

import org.greenrobot.eventbus.EventBus
import android.text.TextUtils
import app.action2.ActionObjectSubscriber
import app.file.FileInfo
import app.chat.TempBoard
import app.interactor.AppContext
import app.interactor.BinderInteractor
import app.interactor.BoardCreator
import app.interactor.BoardFlowApi
import app.interactor.ResultCallback
import app.interactor.BoardService as TodoInteractor
import app.interactor.TodoProfileInteractor
import app.interactor.ViewTokenInteractor
import app.media2.BinderUtil
import app.media2.PostActivityUtil
import app.model.Payload
import app.model2.Board
import app.model2.BoardCollaborator
import app.model2.FileItem
import app.model2.Todo
import app.model2.User
import app.todo.AddTodoPresenter
import app.workflow.MeetLoadResult
import app.workflow.StepWrapper
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.ActionLoadState
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.util.Log
import com.belrazo.util.removeIfCompatible
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Holds the edit state for one to-do across initData and a single commit, reading and writing
 * state inherited from ActionViewModel: tempBaseObject, secondaryObject, baseObject, tempBinder,
 * targetBinder, attachments and uploadedFiles.
 */
class NewTodoViewModel : ActionViewModel<Todo>() {

    /**
     * Filled from the source to-do in initData. A change against the stored
     * to-do's value triggers updateEditorType.
     */
    var editableControl = 0

    /**
     * Filled from the source to-do in initData, like editableControl; when the to-do is created as
     * a flow step, createTodoInTempBinder sends 20 instead of this value.
     */
    var completableControl = 0

    /**
     * Copied from the source to-do in initData and zero until then; a value different from the
     * stored to-do's reminderTime is sent through markRead by both edit paths.
     */
    var reminderTime: Long = 0

    init {
        // Set once at construction, so actionType already carries this type when initData or any
        // commit reads it.
        actionType.type = 200
    }

    /**
     * A non-mock to-do goes straight to updateBaseObject. A mock to-do is a flow step that has not
     * started: if the step's base object is already a real to-do, that object is edited instead.
     * Otherwise the changes go to the temp-binder copy in secondaryObject, and the flow step is
     * updated.
     */
    override fun commitWithBaseObject() {
        Log.d(TAG, "editAction: ")
        // This interactor is opened on tempBaseObject and serves both the direct update and the
        // updateFlowStep calls below.
        val interactor = TodoProfileInteractor()
        interactor.openBoard(tempBaseObject, null)

        // Precondition: tempBaseObject must be set before commitWithBaseObject is called, otherwise this
        // throws.
        val latest = tempBaseObject!!
        if (latest.isMock) {
            Log.d(TAG, "editTodo: editing not-started flow step...")
            val flowStep = latest.workflowStep
            if (flowStep != null) {
                val stepObject = flowStep.baseObject
                if (stepObject != null && !stepObject.isMock) {
                    // base object is an in-progress flow step.
                    // now we should edit the base object itself.
                    val baseObject = flowStep.baseObject as? Todo
                    if (baseObject != null) {
                        Log.d(TAG, "editTodo: base object became in-progress.")
                        // The due date offset becomes a date through calculateExpiry before the
                        // real base object is edited.
                        actionType.dueDate = calculateExpiry(actionType.dueDate)
                        val baseTodoInteractor = TodoProfileInteractor()
                        baseTodoInteractor.openBoard(baseObject, null)
                        updateBaseObject(baseObject, baseTodoInteractor)
                        return
                    }
                }
            }

            // mocked action?
            // let's copy the data to base object in the temp binder.
            val binder = secondaryObject ?: return
            val binderInteractor = TodoProfileInteractor()
            binderInteractor.openBoard(binder, null)
            // updateTempBaseObject suspends, so the rest runs in a coroutine on the main
            // dispatcher, where commitState and fileErrorEvents are set.
            MainScope().launch {
                launch(Dispatchers.Main) {
                    val updated = updateTempBaseObject(binder, binderInteractor)
                    // false means no field of the temp copy differed, so only the assignee and the
                    // notify setting can still make an update necessary.
                    if (!updated) {
                        showProgress = true
                        var userId = ""
                        var teamId = ""
                        // The assignee is read from attachments[0]. An owner collaborator is sent
                        // as a team id from groupId, and any other assignee as a user id. An empty
                        // list leaves both ids empty.
                        if (attachments.isNotEmpty()) {
                            val assignee = attachments[0].assignee
                            if (assignee is BoardCollaborator && assignee.isOwner) {
                                teamId = assignee.groupId
                            } else {
                                userId = assignee?.userId ?: ""
                            }
                        }
                        // The team id wins when it is set, so the comparison uses the id that
                        // updateFlowStep would receive. For example, an owner with groupId G gives
                        // G, and a plain user with userId U gives U.
                        val assigneeId: CharSequence = if (teamId.isEmpty()) userId else teamId
                        // Same assignee and no notify change: the commit succeeds without sending
                        // any request.
                        if (TextUtils.equals(assigneeId, latest.assignee?.identifier) && !isNotifyChanged()) {
                            commitState.setValue(ActionStatus.COMMITTED)
                            return@launch
                        }
                        Log.d(TAG, "editTodo: assignee changed")
                        // The flow-step update is issued from the block handed to
                        // sendInviteRequest, which logs the invite as successful.
                        sendInviteRequest {
                            Log.d(TAG, "editTodo: invite successfully!")
                            // Values come from latest, the stored step, because the copy was
                            // unchanged. No TempBoard is passed, and the notify value is sent only
                            // when it changed.
                            interactor.updateFlowStep(latest.title, latest.description, latest.dueDate,
                                if (isNotifyChanged()) enableNotify else null,
                                userId, teamId, latest.editableControl, latest.completableControl, null, object : ResultCallback<Void> {
                                override fun onSuccess(response: Void?) {
                                    Log.d(TAG, "updateFlowStep: ")
                                    // Posts 230, the same code postFeedEvent uses for a to-do
                                    // attached to a workflow step.
                                    EventBus.getDefault().post(Payload(230))
                                    commitState.setValue(ActionStatus.COMMITTED)
                                }

                                override fun onError2(errorCode: Int, message: String?) {
                                    Log.e(TAG, "updateFlowStep: errorCode=$errorCode, message=$message")
                                    commitState.setValue(ActionStatus.FAILED)
                                    fileErrorEvents.setValue(ActionCommitError(errorCode, message))
                                }
                            })
                        }
                    } else {
                        showProgress = false
                        // The copy changed, so a view token for the temp binder is needed to build
                        // the TempBoard that goes to updateFlowStep.
                        val viewToken = generateTempBinderViewToken()
                        if (!TextUtils.isEmpty(viewToken)) {
                            // Bundles the temp binder id, the token and the edited copy. It is
                            // passed where the unchanged branch passes null.
                            val stepInfo = TempBoard(tempBinder.objectId, viewToken, binder)
                            var userId = ""
                            var teamId = ""
                            if (attachments.isNotEmpty()) {
                                val assignee = attachments[0].assignee
                                if (assignee is BoardCollaborator && assignee.isOwner) {
                                    teamId = assignee.groupId
                                } else {
                                    userId = assignee?.userId ?: ""
                                }
                            }
                            sendInviteRequest {
                                Log.d(TAG, "editTodo: invite successfully!")
                                // Here the title, description, due date and controls come from the
                                // edited copy in binder rather than from latest.
                                interactor.updateFlowStep(binder.title, binder.description, binder.dueDate,
                                    if (isNotifyChanged()) enableNotify else null,
                                    userId, teamId, binder.editableControl, binder.completableControl, stepInfo, object : ResultCallback<Void> {
                                    override fun onSuccess(response: Void?) {
                                        Log.d(TAG, "updateFlowStep: ")
                                        EventBus.getDefault().post(Payload(230))
                                        commitState.setValue(ActionStatus.COMMITTED)
                                    }

                                    override fun onError2(errorCode: Int, message: String?) {
                                        Log.e(TAG, "updateFlowStep: errorCode=$errorCode, message=$message")
                                        commitState.setValue(ActionStatus.FAILED)
                                        fileErrorEvents.setValue(ActionCommitError(errorCode, message))
                                    }
                                })
                            }
                        } else {
                            Log.w(TAG, "failed to generate temp binder view token.")
                            commitState.setValue(ActionStatus.FAILED)
                            // An empty token fails the commit with code 404, and nothing is sent.
                            fileErrorEvents.setValue(ActionCommitError(404, "no view token"))
                        }
                    }
                }
            }
        } else {
            // A to-do that is not a mock is edited in place on the interactor opened above.
            updateBaseObject(latest, interactor)
        }
    }

    /**
     * Guards run in this order: deleted (404), then completed but not completable (409), then
     * editableControl 10 for a user who is not internal (2083). The first match fails the commit
     * and nothing is sent.
     */
    private fun updateBaseObject(todo: Todo, interactor: TodoProfileInteractor) {
        if (todo.isDeleted) {
            Log.d(TAG, "updateBaseObject: action deleted.")
            commitState.setValue(ActionStatus.FAILED)
            fileErrorEvents.setValue(ActionCommitError(404, "Action was deleted"))
            return
        }
        if (todo.isCompleted && !actionType.reopen) {
            Log.d(TAG, "updateBaseObject: action completed or declined.")
            commitState.setValue(ActionStatus.FAILED)
            fileErrorEvents.setValue(ActionCommitError(409, "Unable to save changes"))
            return
        }
        if (!AppContext.getInstance().user.isInternalUser &&
            todo.editableControl == 10) {
            commitState.setValue(ActionStatus.FAILED)
            fileErrorEvents.setValue(ActionCommitError(2083, "Editor type internal only"))
            return
        }

        // A completed to-do reaches this point only when reopen is set, because of the guard
        // above. It goes through updateBaseObjectRemote before its fields change; any other to-do
        // goes straight to applyChangedFields.
        actionType.completionStatus = todo.isCompleted
        if (actionType.completionStatus) {
            updateBaseObjectRemote(interactor, todo)
        } else {
            applyChangedFields(todo, interactor)
        }
    }

    /**
     * Field changes are applied only from the success callback of setMuted(false). On error
     * nothing else is sent and the commit fails. Callers reach this only with reopen set, so the
     * workflow outgoings of tempBaseObject's step are updated first.
     */
    private fun updateBaseObjectRemote(interactor: TodoProfileInteractor, todo: Todo) {
        interactor.setMuted(false, object : ResultCallback<Void> {
            override fun onSuccess(response: Void?) {
                if (actionType.reopen) {
                    updateWorkflowStepOutgoings(tempBaseObject?.workflowStep)
                }
                applyChangedFields(todo, interactor)
            }

            override fun onError2(errorCode: Int, message: String?) {
                commitState.setValue(ActionStatus.FAILED)
                fileErrorEvents.setValue(ActionCommitError(errorCode, message))
            }
        })
    }

    /**
     * Compares actionType and this view model's fields with the stored to-do and sends one request
     * per changed group. Only the file copy carries a callback, so commitState follows that step
     * alone.
     */
    private fun applyChangedFields(todo: Todo, interactor: TodoProfileInteractor) {
        Log.d(TAG, "updateBaseObject: ")
        var contentChanged = false
        val titleChanged = actionType.title != todo.title
        if (titleChanged)
            Log.d(TAG, "updateBaseObject: title changed")

        val descriptionChanged = actionType.description != todo.description
        if (descriptionChanged)
            Log.d(TAG, "updateBaseObject: description changed")

        // Title and description share one updateTodo call, with an unchanged value passed as null.
        // For example, a new title with the same description sends updateTodo(title, null, status,
        // null).
        val titleOrDescriptionChanged = titleChanged || descriptionChanged
        if (titleOrDescriptionChanged) {
            contentChanged = true
            interactor.updateTodo(
                if (titleChanged) actionType.title else null,
                if (descriptionChanged) actionType.description else null,
                actionType.completionStatus, null)
        }

        var dueDateChanged = false
        // due date changed?
        if (actionType.dueDate != todo.dueDate) {
            contentChanged = true
            dueDateChanged = true
            Log.d(TAG, "updateBaseObject: due date changed")
            // The new due date goes through loadFeed with both flags true.
            interactor.loadFeed(actionType.dueDate, true, true, null)
        }

        var editorTypeChanged = false
        // editor type changed?
        if (editableControl != todo.editableControl ||
            completableControl != todo.completableControl) {
            contentChanged = true
            editorTypeChanged = true
            Log.d(TAG, "updateBaseObject: edit controls changed")
            interactor.updateEditorType(editableControl, completableControl, null)
        }

        // assignee changed?
        var assigneeChanged = false
        // Unlike commitWithBaseObject, a collaborator is compared by its identifier with no owner
        // case, and any other assignee by its userId. With no attachments the id is null, which
        // TextUtils.equals treats as equal only to a to-do with no assignee.
        val attachedAssignee = if (attachments.isNotEmpty()) attachments[0].assignee else null
        val originalAssigneeId: String? = if (attachedAssignee is BoardCollaborator) {
            attachedAssignee.identifier
        } else {
            attachedAssignee?.userId
        }
        if (!TextUtils.equals(originalAssigneeId, todo.assignee?.identifier)) {
            assigneeChanged = true
            contentChanged = true
            Log.d(TAG, "updateBaseObject: assignee changed")
            val assignee = attachedAssignee
            // The assignment is made in the block given to sendInviteRequest. A null assignee
            // makes inviteAndAssign pass true as its second argument.
            sendInviteRequest {
                Log.d(TAG, "updateBaseObject: invite successfully!")
                inviteAndAssign(interactor, assignee)
            }
        }

        // reminder changed?
        if (reminderTime != todo.reminderTime) {
            Log.d(TAG, "updateBaseObject: reminder time changed")
            contentChanged = true
            interactor.markRead(reminderTime, true, null)
        }

        var filesDeleted = false
        // additionalFiles starts as every uploaded file, and each one the to-do already references
        // is removed from it. What remains is new. Example: the to-do references A and B and
        // uploadedFiles holds B and C. A's reference is deleted, B is dropped from the map, and C
        // is copied.
        val additionalFiles = uploadedFiles.toMutableMap()
        val refList = todo.attachments
        refList.forEach { reference ->
            val referenceFiles = reference.referenceFiles
            referenceFiles.forEach { referenceFile ->
                val localFile = uploadedFiles.values.firstOrNull { it == referenceFile }
                if (localFile == null) {
                    // file was deleted from local cache. Remove it from remote.
                    interactor.deleteReferenceWithFeed(reference, true, null)
                    Log.d(TAG, "updateBaseObject: one attachment deleted!")
                    contentChanged = true
                    filesDeleted = true
                } else {
                    // file was already added to to-do.
                    additionalFiles.values.removeIfCompatible { it == localFile }
                }
            }
        }

        // any files added to the binder?
        var filesAdded = false
        // New files are copied from the temp binder into the stored object and then saved with
        // saveItems, and commitState is set at the end of that chain. With no new files, COMMITTED
        // is set here without waiting on the earlier requests, which take no callback.
        if (additionalFiles.isNotEmpty()) {
            filesAdded = true
            contentChanged = true
            Log.d(TAG, "updateBaseObject: add new attachments")
            super.copyFilesFrom(tempBinder.objectId, additionalFiles.values.toList(),
                null,
                tempBaseObject?.objectId ?: "", null,
                true, true, object : ResultCallback<List<FileItem>> {
                    override fun onSuccess(response: List<FileItem>?) {
                        // A null or empty copy result still counts as committed, with nothing
                        // saved.
                        if (response != null && response.isNotEmpty()) {
                            interactor.saveItems(response, true, object : ResultCallback<Void> {
                                override fun onSuccess(response: Void?) {
                                    commitState.setValue(ActionStatus.COMMITTED)
                                }

                                override fun onError2(errorCode: Int, message: String?) {
                                    commitState.setValue(ActionStatus.FAILED)
                                    fileErrorEvents.setValue(ActionCommitError(errorCode, message))
                                }
                            })
                        } else {
                            commitState.setValue(ActionStatus.COMMITTED)
                        }
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        commitState.setValue(ActionStatus.FAILED)
                        fileErrorEvents.setValue(ActionCommitError(errorCode, message))
                    }
                })
        } else {
            commitState.setValue(ActionStatus.COMMITTED)
        }

        // no title or description change: force a to-do updated feed for the other changes.
        if (!titleOrDescriptionChanged && (filesDeleted || filesAdded || dueDateChanged || editorTypeChanged || assigneeChanged)) {
            Log.d(TAG, "updateBaseObject: force to generate to-do updated feed.")
            postFeedEvent()
            interactor.updateName(actionType.title, actionType.completionStatus, null)
        }

        Log.d(TAG, "updateBaseObject: contentChanged=$contentChanged")
        // Any counted change, reminder included, posts the feed event. With no change nothing is
        // posted, though commitState is already COMMITTED.
        if (contentChanged) {
            postFeedEvent()
        }
    }

    /**
     * The second argument is true exactly when there is no assignee to set.
     */
    private fun inviteAndAssign(interactor: TodoProfileInteractor, user: User?) {
        interactor.updateSettings(user, user == null, false, true, null)
    }

    /**
     * Posts 230 when tempBaseObject belongs to a workflow step and 229 otherwise.
     */
    private fun postFeedEvent() {
        val eventType = if (tempBaseObject?.workflowStep != null) {
            230
        } else {
            229
        }
        EventBus.getDefault().post(Payload(eventType))
    }

    /**
     * Applies the differences to the temp-binder copy and resumes with true if any request was
     * issued. It resumes once every request has been started, and none of them takes a callback.
     */
    private suspend fun updateTempBaseObject(todo: Todo, interactor: TodoProfileInteractor): Boolean = suspendCoroutine { continuation ->
        var todoEdited = false
        Log.d(TAG, "updateTempBaseObject: ")
        // Title and description are sent in separate updateTodo calls, each with completion false
        // and the other value null.
        if (actionType.title != todo.title) {
            Log.d(TAG, "updateTempBaseObject: title changed")
            interactor.updateTodo(actionType.title, null, false, null)
            todoEdited = true
        }
        if (actionType.description != todo.description) {
            Log.d(TAG, "updateTempBaseObject: description changed")
            interactor.updateTodo(null, actionType.description, false, null)
            todoEdited = true
        }
        // The due date is compared with tempBaseObject, the stored step, not with the copy. A null
        // tempBaseObject counts as a change. The date is passed to deleteBoard.
        if (tempBaseObject == null || actionType.dueDate != tempBaseObject!!.dueDate) {
            Log.d(TAG, "updateTempBaseObject: due date changed")
            interactor.deleteBoard(actionType.dueDate, null)
            todoEdited = true
        }

        // A missing tempBaseObject gives 0 for both old controls, so any nonzero control counts as
        // changed.
        val oldEditableControl = tempBaseObject?.editableControl ?: 0
        val oldCompletableControl = tempBaseObject?.completableControl ?: 0
        Log.d(TAG, "updateTempBaseObject: oldEditableControl=$oldEditableControl, oldCompletableControl=$oldCompletableControl")
        if (editableControl != oldEditableControl || completableControl != oldCompletableControl) {
            Log.d(TAG, "updateTempBaseObject: edit controls changed")
            interactor.updateEditorType(editableControl, completableControl, null)
            todoEdited = true
        }

        if (reminderTime != todo.reminderTime) {
            Log.d(TAG, "updateTempBaseObject: reminder time changed")
            interactor.markRead(reminderTime, true, null)
            todoEdited = true
        }

        // Files are compared the same way as in applyChangedFields, but new files go straight to
        // removeItems, with no copy step.
        val additionalFiles = uploadedFiles.toMutableMap()
        val refList = todo.attachments
        refList.forEach { reference ->
            val referenceFiles = reference.referenceFiles
            referenceFiles.forEach { referenceFile ->
                val localFile = uploadedFiles.values.firstOrNull { it == referenceFile }
                if (localFile == null) {
                    // file was deleted from local cache. Remove it from remote.
                    interactor.deleteReferenceWithFeed(reference, true, null)
                    Log.d(TAG, "updateTempBaseObject: one attachment deleted")
                    todoEdited = true
                } else {
                    // file was already added to to-do.
                    additionalFiles.values.removeIfCompatible { it == localFile }
                }
            }
        }

        if (additionalFiles.isNotEmpty()) {
            Log.d(TAG, "updateTempBaseObject: add new attachments")
            todoEdited = true
            interactor.removeItems(additionalFiles.values.toList(), null)
        } else {
            Log.d(TAG, "updateTempBaseObject: no new files added!")
        }
        Log.d(TAG, "updateTempBaseObject: changed=$todoEdited")
        continuation.resume(todoEdited)
    }

    /**
     * Finds the to-do in the temp board by sequence through the view token and stores it as
     * tempBaseObject. It then copies it into vm.tempBinder with fetchBoardDetail. globalEvents
     * becomes SUCCESS only after both lookups succeed, and FAILURE if either fails.
     */
    private fun findTodoObject(viewTokenInteractor: ViewTokenInteractor, todo: Todo, vm: NewTodoViewModel, binder: Board) {
        viewTokenInteractor.findTodoObject(todo.sequence, object : ResultCallback<Todo> {
            override fun onSuccess(response: Todo) {
                Log.d(TAG, "findTodoObject: copying to ${vm.tempBinder.objectId}...")
                // Replaces the mock, so later commits compare against the to-do found here.
                vm.tempBaseObject = response
                val todoInteractor = TodoProfileInteractor()
                todoInteractor.openBoard(response, null)

                todoInteractor.fetchBoardDetail(vm.tempBinder, null, null, true, object : ResultCallback<Todo> {
                    override fun onSuccess(newTodo: Todo?) {
                        Log.d(TAG, "copyTodo: copy of template data")
                        // The copy in tempBinder becomes secondaryObject, the object
                        // commitWithBaseObject and removeAttachment use for a mock.
                        vm.secondaryObject = newTodo
                        vm.globalEvents.setValue(ActionLoadState.SUCCESS)
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        Log.e(TAG, "copyTodo: errorCode=$errorCode, message=$message")
                        vm.globalEvents.setValue(ActionLoadState.FAILURE)
                    }
                })
            }

            override fun onError2(errorCode: Int, message: String) {
                vm.globalEvents.setValue(ActionLoadState.FAILURE)
            }
        })
    }

    /**
     * Suspends commitAction until copyTodoToBinder resumes the continuation from
     * fetchBoardDetail's success callback.
     */
    private suspend fun copyToTargetBinder(todo: Todo) = suspendCancellableCoroutine<Void?> { continuation ->
        Log.d(TAG, "copyToTargetBinder: ")
        sendInviteRequest {
            Log.d(TAG, "copyToTargetBinder: invite successfully!")
            copyTodoToBinder(todo, this@NewTodoViewModel, continuation)
        }
    }

    /**
     * Creates the to-do in targetBinder from the temp one with the resolved assignee, then saves
     * the matching uploaded files on the new to-do.
     */
    private fun copyTodoToBinder(todo: Todo, vm: NewTodoViewModel, continuation: CancellableContinuation<Void?>) {
        val todoInteractor: TodoInteractor = TodoProfileInteractor()
        todoInteractor.openBoard(todo, null)

        // The assignee is resolved as in commitWithBaseObject: an owner collaborator gives a team
        // id, and anyone else gives a user id.
        var teamId = ""
        var userId = ""
        if (vm.attachments.isNotEmpty()) {
            val assignee = vm.attachments[0].assignee
            if (assignee is BoardCollaborator && assignee.isOwner) {
                teamId = assignee.groupId
            } else {
                userId = assignee?.userId ?: ""
            }
        }

        // targetBinder must be set here. The assignee is resolved the same way as in commitWithBaseObject.
        todoInteractor.fetchBoardDetail(vm.targetBinder!!, userId, teamId, true, object : ResultCallback<Todo> {
            override fun onSuccess(binderTodo: Todo?) {
                if (binderTodo != null) {
                    PostActivityUtil.logTodoCreated(vm.targetBinder!!, binderTodo)

                    // recreate attachment
                    val binderTodoInteractor: TodoInteractor = TodoProfileInteractor()
                    binderTodoInteractor.openBoard(binderTodo, null)
                    // Only uploaded files whose objectId equals the target binder's id are saved.
                    // A failure here is only logged and does not fail the commit.
                    if (vm.uploadedFiles.isNotEmpty()) {
                        val list = vm.uploadedFiles.values.filter { it.objectId == vm.targetBinder!!.objectId }
                        if (list.isNotEmpty()) {
                            binderTodoInteractor.saveItems(list, true, object : ResultCallback<Void> {
                                override fun onSuccess(response: Void?) {
                                    Log.d(TAG, "createReferences: success!")
                                }

                                override fun onError2(errorCode: Int, message: String?) {
                                    Log.e(TAG, "createReferences: errorCode=$errorCode, message=$message")
                                }
                            })
                        }
                    }
                }
                // Counts one use of the template in baseObject when one is set.
                vm.baseObject?.let {
                    BinderUtil.increaseContentLibraryUsedCount(it, null)
                }
                // Set even when binderTodo is null, in which case no activity is logged and no
                // files are saved.
                vm.commitState.setValue(ActionStatus.COMMITTED)
                continuation.resume(null, null)
            }

            override fun onError2(errorCode: Int, message: String) {
                Log.e(TAG, "copyTodo errorCode = $errorCode, message = $message")
                vm.commitState.setValue(ActionStatus.FAILED)
                vm.fileErrorEvents.setValue(ActionCommitError(errorCode, message))
            }
        })
    }

    /**
     * Runs in order: create the to-do in the temp binder, add its file references, then copy it to
     * the target binder. Each step suspends until its callback resumes it.
     */
    override fun commitAction() {
        Log.d(TAG, "createAction: ")
        MainScope().launch {
            val todo = createTodoInTempBinder()
            createTodoReferences(todo)
            copyToTargetBinder(todo)
        }
    }

    /**
     * Shares the first two steps with commitAction, but creates the to-do with completable control
     * 20 and adds it as a flow step through addFlowStep instead of copying it.
     */
    override fun commitFlowStep() {
        Log.d(TAG, "createActionAsFlowStep: ")
        MainScope().launch {
            val todo = createTodoInTempBinder(true)
            createTodoReferences(todo)
            // The block passed here only logs, and nothing after it depends on it.
            sendInviteRequest {
                Log.d(TAG, "createActionAsFlowStep: invite successfully!")
            }

            // An empty token fails the commit with 500 before fetchObjectViewToken or addFlowStep
            // runs.
            val tempViewToken = generateTempBinderViewToken()
            if (TextUtils.isEmpty(tempViewToken)) {
                commitState.setValue(ActionStatus.FAILED)
                fileErrorEvents.setValue(ActionCommitError(500, "invalid view token"))
                return@launch
            }

            fetchObjectViewToken()
            // TextUtils.isEmpty is true for null, so the token cannot be null here.
            val handled = addFlowStep(todo, tempViewToken!!)
            // When addFlowStep returns false, neither the usage count nor showProgress is touched
            // here.
            if (handled) {
                baseObject?.let {
                    BinderUtil.increaseContentLibraryUsedCount(it, null)
                }
                showProgress = false
            }
        }
    }

    /**
     * Has two starting points. With tempBaseObject set, an existing to-do is edited: its fields
     * are copied and it is passed to subscribeToBaseObject. Otherwise baseObject is a template
     * whose board is joined and copied into the temp binder. Load results go to globalEvents.
     */
    override fun initData() {
        Log.d(TAG, "createFromActionTemplate: ")
        val todo = tempBaseObject
        if (todo != null) {
            timer = ActionObjectSubscriber()
            timer!!.subscribeToBaseObject(todo)

            // reset to source to-do template.
            actionType.title = todo.title
            actionType.description = todo.description
            actionType.dueDate = todo.dueDate

            editableControl = todo.editableControl
            completableControl = todo.completableControl
            reminderTime = todo.reminderTime

            // The assignee, converted to a workflow role, becomes attachments[0], the slot the
            // commit paths read it from.
            todo.assignee?.let { assignee ->
                val assigneeWrapper = StepWrapper(null, convertToWorkflowRole(assignee))
                attachments.add(assigneeWrapper)
            }
            // A mock to-do's temp copy is found through its step's view token, and globalEvents is
            // set later by that lookup. A real to-do's files are loaded at once.
            if (todo.isMock) {
                copyMockedTodoToTempBinder(todo)
            } else {
                loadAttachments(todo)
                globalEvents.setValue(ActionLoadState.SUCCESS)
            }
        } else {
            // With neither object set, initData returns without any globalEvents change.
            val template = baseObject ?: return

            globalEvents.setValue(ActionLoadState.INIT)
            conversation = BoardCreator()
            // The listener is added before joinBoardById is called. Copying starts only in
            // onOnlineChanged, and any of the three error callbacks reports FAILURE.
            conversation!!.addFlowChangeListener(object : BoardFlowApi.FlowChangeAdapter() {
                override fun onOnlineChanged(upToDate: Boolean) {
                    Log.d(TAG, "onBinderLoadSuccess: ")
                    // actionType is filled from the template before the copy is requested, so the
                    // due date rule in retrieveDataFromTemplate applies.
                    retrieveDataFromTemplate(template)

                    val todoInteractor = TodoProfileInteractor()
                    todoInteractor.openBoard(template, null)
                    // The template is copied into tempBinder, and the copy becomes
                    // secondaryObject.
                    todoInteractor.copyTodo(tempBinder, object : ResultCallback<Todo> {
                        override fun onSuccess(newTodo: Todo?) {
                            Log.d(TAG, "copyTodo: success")
                            secondaryObject = newTodo
                            globalEvents.setValue(ActionLoadState.SUCCESS)
                        }

                        override fun onError2(errorCode: Int, message: String?) {
                            Log.e(TAG, "copyTodo: errorCode=$errorCode, message=$message")
                            globalEvents.setValue(ActionLoadState.FAILURE)
                        }
                    })
                }

                override fun onError(code: Int, message: String?) {
                    globalEvents.setValue(ActionLoadState.FAILURE)
                }

                override fun onRequestFailed(code: Int, message: String?) {
                    globalEvents.setValue(ActionLoadState.FAILURE)
                }

                override fun onFailure(code: Int, message: String?) {
                    globalEvents.setValue(ActionLoadState.FAILURE)
                }
            })

            conversation!!.joinBoardById(template.objectId, null)
        }
    }

    override fun hasLimit(): Boolean = false

    /**
     * Adds a to-do to the temp binder from actionType and this view model's fields, sending
     * completable control 20 instead of completableControl when isInFlow is set. It resumes only
     * with a non-null response, and an error fails the commit.
     */
    private suspend fun createTodoInTempBinder(isInFlow: Boolean = false) = suspendCancellableCoroutine<Todo> { continuation ->
        Log.d(TAG, "createTodoInTempBinder: ")
        val presenter = AddTodoPresenter()
        presenter.attachTodo(tempBinder)
        presenter.addTodo(actionType.title, actionType.description, false, actionType.dueDate,
                null, reminderTime, null,
                editableControl,
                if (isInFlow) 20 else completableControl,
                false, object : ResultCallback<Todo> {
            override fun onSuccess(response: Todo?) {
                Log.d(TAG, "addTodo: success, sequence=${response?.sequence}")
                response?.let {
                    continuation.resume(it, null)
                }
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "addTodo: errorCode=$errorCode, message=$message")
                commitState.setValue(ActionStatus.FAILED)
                fileErrorEvents.setValue(ActionCommitError(errorCode, message))
            }
        })
    }

    /**
     * Passes the uploaded files whose objectId matches the new to-do to removeItems. It resumes on
     * every outcome, errors included, so creation goes on without those files.
     */
    private suspend fun createTodoReferences(todo: Todo) = suspendCancellableCoroutine<Void?> { continuation ->
        Log.d(TAG, "createTodoReferences: ")
        val todoInteractor: TodoInteractor = TodoProfileInteractor()
        todoInteractor.openBoard(todo, null)

        if (uploadedFiles.isNotEmpty()) {
            val list = uploadedFiles.values.filter { it.objectId == todo.objectId }
            if (list.isNotEmpty()) {
                todoInteractor.removeItems(list, object : ResultCallback<Void> {
                    override fun onSuccess(response: Void?) {
                        Log.d(TAG, "createReferences: success!")
                        continuation.resume(null, null)
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        Log.e(TAG, "createReferences: errorCode=$errorCode, message=$message")
                        continuation.resume(null, null)
                    }
                })
            } else {
                continuation.resume(null, null)
            }
        } else {
            continuation.resume(null, null)
        }
    }

    /**
     * Opens the target binder before the step is added, so that addFlowStep reads the binder's
     * flow when the pending step names none. A failure is only logged; addFlowStep then reports
     * its own result.
     */
    private suspend fun fetchObjectViewToken() = suspendCoroutine<Unit> { continuation ->
        val binder = targetBinder
        // With no target binder, or an empty id, it resumes at once and nothing is loaded.
        if (binder == null || TextUtils.isEmpty(binder.objectId)) {
            continuation.resume(Unit)
            return@suspendCoroutine
        }
        // The loader is released in both callbacks before resuming.
        val loader = BoardCreator(binder)
        loader.joinBoardById(binder.objectId, object : ResultCallback<MeetLoadResult> {
            override fun onSuccess(response: MeetLoadResult?) {
                loader.release()
                continuation.resume(Unit)
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.w(TAG, "fetchObjectViewToken: errorCode=$errorCode, message=$message")
                loader.release()
                continuation.resume(Unit)
            }
        })
    }

    /**
     * Registers every FileItem from the to-do's references through addAttachmentFrom, so
     * uploadedFiles starts out matching the stored attachments. Other reference file types are
     * skipped.
     */
    private fun loadAttachments(todo: Todo) {
        Log.d(TAG, "loadAttachments: ")
        val list = ArrayList<FileItem>()
        todo.attachments.forEach { reference ->
            val referenceFiles = reference.referenceFiles
            referenceFiles.forEach { referenceFile ->
                if (referenceFile is FileItem) {
                    list.add(referenceFile)
                }
            }
        }
        list.forEach { attachment ->
            addAttachmentFrom(attachment)
        }
    }

    /**
     * For an edited to-do, a file the object already references is dropped only from
     * uploadedFiles, so the next edit commit deletes its reference. For a mock the object is the
     * temp copy, otherwise the stored to-do. Other files go to the superclass.
     */
    override fun removeAttachment(fileInfo: FileInfo?) {
        if (fileInfo != null) {
            if (tempBaseObject != null) {
                val deleted = if (tempBaseObject!!.isMock) {
                    // For a mock to-do this needs secondaryObject, loaded during initData.
                    removeAttachmentFromExistingObject(fileInfo, secondaryObject!!)
                } else {
                    removeAttachmentFromExistingObject(fileInfo, tempBaseObject!!)
                }
                if (deleted) {
                    Log.d(TAG, "removeAttachment: attachment is removed!")
                    return
                }
            }
            super.removeAttachment(fileInfo)
        }
    }

    private fun removeAttachmentFromExistingObject(fileInfo: FileInfo?, todoObj: Todo): Boolean {
        val list = ArrayList<FileItem>()
        todoObj.attachments.forEach { reference ->
            val referenceFiles = reference.referenceFiles
            referenceFiles.forEach { referenceFile ->
                if (referenceFile is FileItem) {
                    list.add(referenceFile)
                }
            }
        }
        // Matches by equality with the uploaded file stored under the fileInfo's uuid. A uuid
        // missing from uploadedFiles gives null, which matches no FileItem, so false is returned.
        val file = list.firstOrNull { it == uploadedFiles[fileInfo?.uuid] }
        if (file != null) {
            Log.d(TAG, "removeAttachmentFromExistingObject: remove ${fileInfo?.uuid} from local")
            uploadedFiles.remove(fileInfo?.uuid)
            fileRemovedEvents.setValue(fileInfo)
            return true
        }
        return false
    }

    /**
     * Copies title and description from the template. A zero template due date leaves
     * actionType.dueDate as it is. Otherwise the value is kept unchanged when canCommitWorkflow()
     * is true, and passed through calculateExpiry when it is false.
     */
    fun retrieveDataFromTemplate(template: Todo) {
        Log.d(TAG, "retrieveDataFromTemplate: ")
        actionType.title = template.title
        actionType.description = template.description

        if (template.dueDate != 0L) {
            actionType.dueDate = if (canCommitWorkflow())
                template.dueDate
            else
                calculateExpiry(template.dueDate)
        }
    }

    /**
     * Reads the temp board with the step's tmpBoardViewToken and hands the result to
     * findTodoObject. A to-do that is not a mock only reports SUCCESS, and a read error reports
     * FAILURE.
     */
    private fun copyMockedTodoToTempBinder(mockedTodo: Todo) {
        if (!mockedTodo.isMock) {
            Log.w(TAG, "copyMockedTodoToTempBinder: must be mocked to-do.")
            globalEvents.setValue(ActionLoadState.SUCCESS)
            return
        }

        Log.d(TAG, "copyMockedTodoToTempBinder: mockedTodo=$mockedTodo")
        val viewTokenInteractor = ViewTokenInteractor()
        viewTokenInteractor.setViewToken(mockedTodo.workflowStep.tmpBoardViewToken)

        viewTokenInteractor.readBinder(null, object : ResultCallback<Board> {
            override fun onSuccess(response: Board) {
                findTodoObject(viewTokenInteractor, mockedTodo, this@NewTodoViewModel, response)
            }

            override fun onError2(errorCode: Int, message: String) {
                globalEvents.setValue(ActionLoadState.FAILURE)
            }
        })
    }

    companion object {
        private const val TAG = "NewTodoViewModel"
    }
}
