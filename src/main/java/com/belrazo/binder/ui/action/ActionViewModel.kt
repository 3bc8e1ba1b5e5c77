package com.belrazo.binder.ui.action

import android.text.TextUtils
import bus.EventDispatcher
import com.belrazo.binder.ui.flow.step.FlowStepViewModel
import com.belrazo.util.Log
import config.ContentConfig
import app.core.InteractorFactory
import event.BinderEvent
import interactor.BinderFileFolderInteractor
import app.interactor.BinderFileFolderInteractorImpl
import app.interactor.BinderInteractor
import app.binder.files.BinderLoader
import app.interactor.ContentInteractor
import app.interactor.ResultCallback
import interactor.WorkflowInteractor
import app.model2.Board
import app.model2.Entity
import app.model2.FileItem
import app.model2.Folder
import app.model2.UserBinder
import app.model2.Workflow
import app.model2.WorkflowMilestone
import app.model2.WorkflowStep
import model.toStep
import app.file.FileInfo
import util.FileNameUtils
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The ViewModel of Action object.
 */
class ActionViewModel : BinderInteractorAdapter(), FileInteractSubscriber,
    ContentInteractorListener {

    private var contentInteractor: ContentInteractor? = null
    private var fileFolderInteractor: BinderFileFolderInteractor? = null

    /**
     * This is the same Board instance for the whole lifetime of the ViewModel. Only its id is
     * replaced once the binder is queried or loaded.
     */
    val tempBinder: Board = Board()
    var destBinder: Entity? = null

    /**
     * This must be assigned before loadTempBinder succeeds with a pending file. Otherwise reading
     * actionType.value throws UninitializedPropertyAccessException.
     */
    lateinit var actionType: ActionCreateType
    var actionTemplate: Any? = null

    var pendingFileId: String? = null
    var pendingStep: WorkflowStep? = null

    var cachedStepOrder: Float = 0f
    var cachedFlow: Workflow? = null
    var cachedNextStep: WorkflowStep? = null
    var cachedStepIndex: Int? = null

    /**
     * Setting .value on these MutableLiveData fields requires the main thread, so the interactor
     * callbacks that set them are expected to run there.
     */
    val commitState: MutableLiveData<ActionStatus> = MutableLiveData()
    val fileEvents = ActionEvent<FileInfo?>()
    val fileErrorEvents = ActionEvent<ActionCommitError?>()
    val flowUpdated: MutableLiveData<Boolean> = MutableLiveData()
    val binderLoaded: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * This map is keyed by FileInfo.uuid. attachedFiles keeps its own list, which may also hold
     * pending files that never went through an upload.
     */
    val uploadedFiles: MutableMap<String, FileItem> = HashMap()
    val attachedFiles: MutableList<FileItem> = ArrayList()

    fun addAttachedFile(file: FileItem) {
        attachedFiles.add(file)
    }

    fun onFileUploaded(file: FileItem) {
        addAttachedFile(file)
    }

    private fun onFileError(fileInfo: FileInfo, error: FileUploadError) {
        commitState.value = ActionStatus.FAILED
        fileErrorEvents.value = ActionCommitError(error.code, error.message)
    }

    private fun onFlowUpdated() {
        flowUpdated.value = true
    }

    private fun onFlowError(errorCode: Int, message: String?) {
        commitState.value = ActionStatus.FAILED
        fileErrorEvents.value = ActionCommitError(errorCode, message)
    }

    private fun onTempBinderLoaded() {
        binderLoaded.value = true
    }

    /**
     * Adds the step to the flow; a completed or newly created flow is reopened afterwards.
     */
    suspend fun addFlowStep(
        flowInteractor: WorkflowInteractor,
        flow: Workflow,
        step: WorkflowStep,
        nearestMilestone: WorkflowMilestone?
    ): Boolean = suspendCoroutine { continuation ->
        flowInteractor.addStep(flow, step, object : ResultCallback<Void> {
            override fun onSuccess(response: Void?) {
                Log.d(TAG, "addFlowStep: success")
                // Steps and milestones are merged and sorted by order number (newest first on
                // ties) only for this log line. The flow itself is not changed here.
                val steps = mutableListOf<WorkflowStep>()
                steps.addAll(flowInteractor.steps)
                steps.addAll(flowInteractor.milestones.map { it.toStep() })
                Log.d(
                    TAG,
                    "addFlowStep: stepsAfterAdded=${
                        steps.sortedWith(compareBy<WorkflowStep> { it.orderNumber }.thenByDescending { it.createdTime })
                    }, nearestMilestone=$nearestMilestone"
                )
                // A status of 20 or an empty step.flowId means the flow was completed or newly
                // created, so it is reopened with status 10 before flowUpdated fires. Otherwise
                // the flow is already open and only observers are notified.
                if (flow.status != 20 && !TextUtils.isEmpty(step.flowId)) {
                    onFlowUpdated()
                    continuation.resume(true)
                } else {
                    Log.d(TAG, "addFlowStep: flow is completed/newly created, reopen it.")
                    flowInteractor.updateFlowStatus(10, {
                        Log.d(TAG, "updateFlowStatus: success")
                        onFlowUpdated()
                        continuation.resume(true)
                    }, { errorCode: Int, message: String? ->
                        Log.e(TAG, "updateFlowStatus: errorCode=$errorCode, message=$message")
                        onFlowError(errorCode, message)
                        continuation.resume(false)
                    })
                }
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "addFlowStep: errorCode=$errorCode, message=$message")
                onFlowError(errorCode, message)
                continuation.resume(false)
            }
        })
    }

    fun syncLocalBoard(board: Board) {
        InteractorFactory.getInstance().createUserBinderInteractor().syncLocalBoard(board, object : ResultCallback<String> {
            override fun onSuccess(response: String?) {
                Log.d(TAG, "syncLocalBoard: success")
                InteractorFactory.getInstance().createUserBinderInteractor().queryBinder(
                    response!!,
                    object : ResultCallback<UserBinder> {
                        override fun onSuccess(userBinder: UserBinder) {
                            Log.i(TAG, "queryBinder: success==$userBinder")
                            val event = BinderEvent(BinderEvent.Type.CREATE_ACTION_OBJ, board.objectId, userBinder)
                            EventDispatcher.getDefault().post(event)
                            // loadTempBinder queries by tempBinder.id. So when board is
                            // tempBinder, its id must be updated before that call.
                            board.id = userBinder.boardId
                            loadTempBinder()
                        }

                        // A query failure is only logged. Neither commitState nor binderLoaded
                        // changes on this path.
                        override fun onError2(errorCode: Int, message: String) {
                            Log.e(TAG, "queryBinder: errorCode=$errorCode, message=$message")
                        }
                    })
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "syncLocalBoard: errorCode=$errorCode, message=$message")
                commitState.value = ActionStatus.FAILED
                fileErrorEvents.value = ActionCommitError(errorCode, message)
            }
        })
    }

    fun loadTempBinder() {
        InteractorFactory.getInstance().createUserBinderInteractor().queryBinder(
            tempBinder.id,
            object : ResultCallback<UserBinder> {
                override fun onSuccess(userBinder: UserBinder?) {
                    BinderLoader().load(userBinder, object : BinderInteractor.SimpleBinderCallback() {
                        override fun onBinderLoadSuccess(upToDate: Boolean) {
                            Log.d(TAG, "onBinderLoadSuccess: ")
                            tempBinder.id = userBinder!!.id
                            // The content and file interactors exist only after the temp binder
                            // loads. Until then createImageFile and getUniqueFileName do nothing,
                            // and getUniqueFileName never calls its callback.
                            contentInteractor = InteractorFactory.getInstance().createContentInteractor()
                            with(contentInteractor!!) {
                                init(tempBinder)
                                setListener(this@ActionViewModel)
                                setTarget(destBinder, ContentConfig.getDefault())
                            }
                            fileFolderInteractor = BinderFileFolderInteractorImpl()
                            with(fileFolderInteractor!!) {
                                init(tempBinder, this@ActionViewModel, null)
                                // This call opens the subscription on the temp binder's files. Its
                                // first result is ignored here, and later lookups read the files
                                // through the same interactor.
                                subscribeSubFiles(null, object : ResultCallback<List<FileItem>> {
                                    override fun onSuccess(existingFiles: List<FileItem>?) {}

                                    override fun onError2(errorCode: Int, message: String) {
                                        Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message)
                                    }
                                })
                            }

                            // The pending file is consumed once per load and then cleared. When
                            // actionType.value is 200 it is attached directly; otherwise it is
                            // copied with no callback, so the copy's outcome is not reported.
                            val fileId = pendingFileId
                            if (fileId != null) {
                                val file = FileItem()
                                file.objectId = fileId
                                file.id = destBinder?.objectId ?: ""
                                if (actionType.value == 200) {
                                    addAttachedFile(file)
                                } else {
                                    copyFiles(destBinder?.objectId ?: "", listOf(file), null, tempBinder.objectId, null)
                                }
                            }
                            pendingFileId = null

                            // Restore the step state kept by the flow step screen.
                            if (pendingStep != null) {
                                // These are snapshots taken when loading succeeds. If
                                // FlowStepViewModel.instance is null, the order falls back to 0f
                                // and the other values become null.
                                cachedStepOrder = FlowStepViewModel.instance?.stepOrder ?: 0f
                                cachedFlow = FlowStepViewModel.instance?.flow
                                cachedNextStep = FlowStepViewModel.instance?.nextStep
                                cachedStepIndex = FlowStepViewModel.instance?.stepIndex
                                Log.d(
                                    TAG,
                                    "onBinderLoadSuccess: cachedStepOrder=$cachedStepOrder, cachedFlow=$cachedFlow, cachedNextStep=$cachedNextStep"
                                )
                            }
                            Log.d(TAG, "onBinderLoadSuccess: actionTemplate=$actionTemplate")
                            onTempBinderLoaded()
                        }
                    })
                }

                override fun onError2(errorCode: Int, message: String?) {
                    commitState.value = ActionStatus.FAILED
                    fileErrorEvents.value = ActionCommitError(errorCode, message)
                }
            })
    }

    private fun copyFiles(
        destBinderId: String,
        files: List<FileItem>,
        folder: Folder?,
        srcBinderId: String,
        fileIds: List<String>?,
        keepOriginal: Boolean = false,
        overwrite: Boolean = false,
        callback: ResultCallback<List<FileItem>>? = null
    ) {
        val board = Board()
        board.id = destBinderId
        val binderLoader = BinderLoader()
        // TextUtils.equals treats two nulls as equal and otherwise compares content. The result
        // tells the interactor whether source and destination are the same binder.
        val sameBinder = TextUtils.equals(destBinderId, srcBinderId)
        binderLoader.load(board, object : BinderInteractor.BinderCallback() {
            override fun onBinderLoadFailed(code: Int, message: String?) {
                callback?.onError2(code, message)
            }

            override fun onBinderLoadSuccess(upToDate: Boolean) {
                // The loader is released only after the copy reports success or error. Load and
                // update failures go straight to the callback.
                copyFilesToBoard(board, sameBinder, files, srcBinderId, folder, fileIds, keepOriginal, overwrite, callback) {
                    binderLoader.cleanup()
                }
            }

            override fun onBinderUpdateFailed(code: Int, message: String?) {
                callback?.onError2(code, message)
            }
        })
    }

    private fun copyFilesToBoard(
        board: Board,
        sameBinder: Boolean,
        files: List<FileItem>,
        srcBinderId: String,
        folder: Folder?,
        fileIds: List<String>?,
        keepOriginal: Boolean,
        overwrite: Boolean,
        callback: ResultCallback<List<FileItem>>?,
        onComplete: () -> Unit
    ) {
        val interactor = BinderFileFolderInteractorImpl()
        interactor.init(board, null, null)
        interactor.copyFiles(srcBinderId, files, folder, fileIds, sameBinder, keepOriginal, overwrite,
            object : ResultCallback<List<FileItem>> {
                override fun onSuccess(response: List<FileItem>?) {
                    // The caller's callback runs before onComplete, so the loader is still alive
                    // while it runs.
                    callback?.onSuccess(response)
                    onComplete()
                }

                override fun onError2(errorCode: Int, message: String?) {
                    callback?.onError2(errorCode, message)
                    onComplete()
                }
            })
    }

    fun createImageFile(fileInfo: FileInfo) {
        fileFolderInteractor?.createImageFile(fileInfo, object : ResultCallback<FileItem> {
            override fun onSuccess(response: FileItem?) {
                Log.d(TAG, "createImageFile() onCompleted")
                // The map is updated before fileEvents is posted, so observers can look the file
                // up by uuid. Uploading the same uuid again replaces the earlier entry. A null
                // response throws.
                uploadedFiles[fileInfo.uuid] = response!!
                fileEvents.value = fileInfo
                onFileUploaded(response)
            }

            override fun onError2(errorCode: Int, message: String) {
                Log.e(TAG, "createImageFile() onError, errorCode={}, message={}", errorCode, message)
                onFileError(fileInfo, FileUploadError(errorCode, message))
            }
        })
    }

    /**
     * Returns null when creation fails; the error code is only logged.
     */
    suspend fun createWorkflow(flowInteractor: WorkflowInteractor, template: Workflow): Workflow? =
        suspendCoroutine { continuation ->
            flowInteractor.createWorkflow(template, object : ResultCallback<Workflow> {
                override fun onSuccess(flow: Workflow?) {
                    continuation.resume(flow)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.d(TAG, "createWorkflow: errorCode=$errorCode, message=$message")
                    continuation.resume(null)
                }
            })
        }

    /**
     * Resolves a file name that does not clash with the files in the temp binder.
     */
    fun getUniqueFileName(name: String, callback: ResultCallback<String?>) {
        // On failure the callback receives null instead of an error, so callers must treat null as
        // "no name resolved".
        fileFolderInteractor?.subscribeSubFiles(null, object : ResultCallback<List<FileItem>> {
            override fun onSuccess(existingFiles: List<FileItem>?) {
                callback.onSuccess(FileNameUtils.getUniqueName(name, existingFiles))
            }

            override fun onError2(errorCode: Int, message: String) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message)
                callback.onSuccess(null)
            }
        })
    }

    /**
     * Returns null when no token could be generated.
     */
    suspend fun generateViewToken(binderId: String): String? = suspendCoroutine { continuation ->
        InteractorFactory.getInstance().createUserBinderInteractor().generateViewToken(
            binderId,
            object : ResultCallback<String> {
                override fun onSuccess(response: String) {
                    Log.d(TAG, "generateViewToken: success")
                    continuation.resume(response)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.d(TAG, "generateViewToken: errorCode=$errorCode, message=$message")
                    continuation.resume(null)
                }
            })
    }

    /**
     * Returns false on failure. The error is only logged, so callers decide whether to retry.
     */
    suspend fun inviteAssignees(binderId: String, assigneeIds: List<String>): Boolean =
        suspendCoroutine { continuation ->
            InteractorFactory.getInstance().createUserBinderInteractor().inviteAssignees(
                binderId,
                assigneeIds,
                object : ResultCallback<Void> {
                    override fun onSuccess(response: Void?) {
                        Log.d(TAG, "inviteAssignees: success")
                        continuation.resume(true)
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        Log.e(TAG, "inviteAssignees: errorCode=$errorCode, message=$message")
                        continuation.resume(false)
                    }
                })
        }

    suspend fun inviteTeamMembersAsIndividual(binderId: String, teamIds: List<String>): Boolean =
        suspendCoroutine { continuation ->
            InteractorFactory.getInstance().createUserBinderInteractor().inviteTeamMembersAsIndividual(
                binderId,
                teamIds,
                object : ResultCallback<Void> {
                    override fun onSuccess(response: Void?) {
                        Log.d(TAG, "inviteTeamMembersAsIndividual: success")
                        continuation.resume(true)
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        Log.e(TAG, "inviteTeamMembersAsIndividual: errorCode=$errorCode, message=$message")
                        continuation.resume(false)
                    }
                })
        }

    suspend fun inviteTeams(binderId: String, teamIds: List<String>): Boolean =
        suspendCoroutine { continuation ->
            InteractorFactory.getInstance().createUserBinderInteractor().inviteTeams(
                binderId,
                teamIds,
                object : ResultCallback<Void> {
                    override fun onSuccess(response: Void?) {
                        Log.d(TAG, "inviteTeams: success")
                        continuation.resume(true)
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        Log.e(TAG, "inviteTeams: errorCode=$errorCode, message=$message")
                        continuation.resume(false)
                    }
                })
        }

    /**
     * This call is fire-and-forget: the result is only logged, and callers get no signal either
     * way.
     */
    fun deleteBinder(binderId: String) {
        InteractorFactory.getInstance().createUserBinderInteractor().deleteBinder(
            binderId,
            object : ResultCallback<Void> {
                override fun onSuccess(response: Void?) {
                    Log.d(TAG, "deleteBinder: success")
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.d(TAG, "deleteBinder: errorCode=$errorCode, message=$message")
                }
            })
    }

    companion object {
        private const val TAG = "ActionViewModel"
    }

}
