/*
 * Backs the screens that create or edit an action, with subclasses supplying the commit steps.
 * Picked files are added to pendingFiles and uploaded through interactors that loadTempBinder sets
 * up on a temporary binder. Each outcome lands in uploadedFiles or fileErrors, both keyed by the
 * local file's uuid, and is reported to the screens through LiveData. commit hands off to
 * commitWithBaseObject, commitFlowStep or commitAction. The suspend helpers add flow steps, invite
 * assignees and teams, or create workflows by wrapping callback APIs in coroutines. loadTempBinder
 * must finish before uploads can start, and onCleared deletes the temporary binder, cancels queued
 * uploads and releases the interactors.
 */
package com.belrazo.binder.ui.action

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.res.MEPClient
import app.workflow.StepWrapper
import chat.ChatPresenter
import chat.PermissionCallback
import app.conversation.Conversation
import app.media2.ErrorDialogUtil
import app.livechat.MEPClientDelegate
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.util.Log
import data.ActionData
import app.file.FileInfo
import date.DateUtils
import app.model2.BoardCollaborator
import app.model2.BinderPage
import app.model2.Entity
import app.model2.FileItem
import app.model2.FolderItem
import app.model2.SignDocument
import app.model2.Todo
import app.model2.Transaction
import app.model2.User
import app.model2.UserBinder
import app.model2.Workflow
import app.model2.WorkflowRole
import app.model2.WorkflowStep
import app.model.Payload
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import common.FileHelper
import app.interactor.BoardCreator
import app.interactor.BoardFlowApi
import app.interactor.BinderWorkflowInteractor
import app.interactor.BoardInteractor
import app.interactor.NewWorkflowStepData
import app.interactor.ResultCallback
import kotlinx.coroutines.launch
import app.image.ImageProcessor
import mock.MockBinderHelper
import org.json.JSONArray
import org.json.JSONObject
import org.parceler.Parcels
import app.core.InteractorFactory
import selection.SelectedItem
import app.action2.ActionObjectSubscriber
import transfer.UploadManager
import app.media2.BinderUtil
import app.media2.MediaUtils
import app.media2.FileUtil
import util.FileValidator
import java.io.File
import java.util.Collections
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import com.belrazo.binder.ui.flow.step.FlowStepViewModel
import app.model.ActionRequest
import app.interactor.BinderFileFolderInteractorImpl
import app.interactor.BinderInteractor
import app.binder.files.BinderLoader
import app.interactor.ContentInteractor
import interactor.WorkflowInteractor
import app.model2.Board
import app.model2.Folder
import app.model2.WorkflowMilestone
import app.model2.toStep
import app.board.LocalBoardManager

private const val TAG = "ActionViewModel"

/**
 * The base view model for the Action screen.
 */
abstract class ActionViewModel<T : Entity> : ViewModel(), ChatPresenter, BoardInteractor.MemberEventListener {

    /**
     * Registration lets onSubscribeEvent receive Payload posts. onCleared unregisters; without
     * that, the default EventBus would keep holding this model after it is cleared.
     */
    init {
        EventBus.getDefault().register(this)
    }

    var flowName: String? = null
    var flowDescription: String? = null
    var binderId: String? = null
    /**
     * The binder the action goes into. Invites, member lookups, workflow checks and commit all
     * read it, and commit stops while its objectId is empty.
     */
    var targetBinder: Board? = null
    var baseObject: T? = null
    var secondaryObject: T? = null
    /**
     * When non-null, the action is treated as an edit of an existing object: hasTempBinder and
     * isEditMode return true, and commit routes to commitWithBaseObject.
     */
    var tempBaseObject: T? = null
    /**
     * Step of an existing flow. canCommitWorkflow reads its status and isNotifyChanged compares
     * its notify flag.
     */
    var workflowStep: WorkflowStep? = null
    /**
     * Step being placed in a flow. When non-null it puts the screen in edit mode, sends commit to
     * commitFlowStep, drives addFlowStep, and makes loadTempBinder restore the cached step state.
     */
    var pendingStep: WorkflowStep? = null
    /**
     * Null means the user has made no choice. In that case isNotifyChanged reports no change, and
     * addFlowStep passes the null on to the step data.
     */
    var enableNotify: Boolean? = null

    /** Whether the step runs in parallel with the previous one; kept in enableNotify. */
    var isEnableNotify: Boolean
        get() = enableNotify ?: false
        set(value) {
            enableNotify = value
        }

    /** The flow step the edited action belongs to, as workflowStep. */
    var cachedWorkflowStep: WorkflowStep?
        get() = workflowStep
        set(value) {
            workflowStep = value
        }
    /**
     * Creates the uploaded files in the temp binder. It is the same object as contentInteractor
     * once loadTempBinder has run, and null before that.
     */
    private var fileService: ContentInteractor? = null
    private var uploader: BoardInteractor? = null

    // total file count that waiting for uploading.
    private var pendingUploadCount = 0

    // cached step and order number, waiting for creating flow.
    protected var cachedOrderNum = 0f
    /**
     * cachedOrderNum, cachedWorkflow, cachedStep and cachedStepIndex are copied from
     * FlowStepViewModel.instance in loadTempBinder when pendingStep is set. addFlowStep reads them
     * to place the new step.
     */
    protected var cachedWorkflow: Workflow? = null
    protected var cachedStep: WorkflowStep? = null
    /**
     * Cleaned up and dropped in onCleared.
     */
    var timer: ActionObjectSubscriber? = null
    var showProgress = false
    var tempViewToken: String? = null

    /** The temp binder's view token, as tempViewToken. */
    var tempViewTokenValue: String?
        get() = tempViewToken
        set(value) {
            tempViewToken = value
        }
    var tempBinderIdValue: String? = null
    var workflow: Workflow? = null
    protected var conversation: BoardCreator? = null
    protected var tempConversation: BoardCreator? = null
    /**
     * Index into the sorted steps, used by addFlowStep's case 2. The new step goes after the
     * element at this index minus one.
     */
    protected var cachedStepIndex: Int? = 0
    /**
     * Its actionType decides isActionAllowed, isNotifyAllowed, isSupportedType and the step type
     * sent by addFlowStep.
     */
    val actionData = ActionData()
    /**
     * Entries with a null assignee are skipped by the invites, by getAssigneesFromTeam and by the
     * step data built in addFlowStep.
     */
    val assignees: MutableList<StepWrapper> = ArrayList()

    /** The assignees, as the screens name them. */
    val attachments: MutableList<StepWrapper>
        get() = assignees
    /**
     * Chooses where addFlowStep places the new step. 200 places it after the nearest earlier
     * milestone, and 300 places it relative to the next milestone. Any other value, such as the
     * default 100, places it by the cached step state.
     */
    var newStepPosition = 100
    /**
     * Carries alert commands for the screens. These are the large-file alert dismissal when
     * uploads finish, and the content-length or content-type refusals from checkUploadAllowed.
     */
    val dismissLargeFileAlert = MutableLiveData<ActionAlertType>()
    /**
     * Last upload error, set by recordUploadError together with the per-file entry in fileErrors.
     */
    val errorEvents = MutableLiveData<ErrorInfo>()
    val commitStatus = MutableLiveData<ActionStatus>()
    val commitErrorEvents = MutableLiveData<ActionCommitError>()
    /**
     * Emitted with the local file when its upload succeeds or fails, or when its remote copy
     * changes, so the screen can redraw that one entry.
     */
    val uploadFileEvents = MutableLiveData<FileInfo>()
    val fileAddedEvents = MutableLiveData<FileInfo>()
    val fileRemovedEvents = MutableLiveData<FileInfo>()
    /**
     * Carries how many of the requested files were not taken once pendingFiles reached the limit.
     */
    val limitEvents = MutableLiveData<FileLimitReachedError>()
    val actionEvents = MutableLiveData<ActionEvent<*>>()
    val dateEvents = MutableLiveData<Long>()

    /**
     * The pending file that not be uploaded yet.
     */
    val pendingFiles: MutableList<FileInfo> = ArrayList()

    /**
     * The uploaded files, mapped from local file's uuid to remote [FileItem].
     */
    val uploadedFiles: MutableMap<String, FileItem> = LinkedHashMap()

    /**
     * The file upload error details, mapped from local file's uuid to corresponding
     * error details.
     */
    val fileErrors: MutableMap<String, ErrorInfo> = LinkedHashMap()
    var enableFlag = true

    /**
     * Whether delete temp binder at last.
     */
    private var deleteTempBinderAtLast = true

    // Files with errors come first; otherwise ordered by creation time.
    private val fileComparator = Comparator<FileInfo> { first, second ->
        val firstHasError = fileErrors[first.uuid] != null
        val secondHasError = fileErrors[second.uuid] != null
        // Example: file A failed and was created at 5, file B is fine and was created at 1, and
        // file C failed and was created at 3. The order is C, A, B: failed files come first, and
        // each group is ordered by createdTime.
        if (firstHasError and secondHasError) {
            first.createdTime.compareTo(second.createdTime)
        } else if (firstHasError) {
            -1
        } else if (secondHasError) {
            1
        } else {
            first.createdTime.compareTo(second.createdTime)
        }
    }

    /**
     * When set to false, onCleared neither cancels the pending uploads nor deletes the temp
     * binder.
     */
    protected fun setDeleteTempBinderAtLast(deleteTempBinderAtLast: Boolean) {
        this.deleteTempBinderAtLast = deleteTempBinderAtLast
    }

    /**
     * isPendingFull enforces the 50-file cap only while this returns true, so a subclass can lift
     * the cap by returning false.
     */
    open fun hasLimit(): Boolean = true

    /**
     * Passed into NewWorkflowStepData by addFlowStep, next to the object's own title.
     */
    open fun getTitle(): String = ""

    /**
     * Subclasses can override this method to customize the action behavior. Return null if there
     * is no customized JSON object.
     *
     * @return A json object.
     */
    open val extraJson: JSONObject?
        get() = null

    /**
     * An uploaded file is deleted on the server first, and the screen is told only once that
     * delete succeeds. A file that never uploaded is dropped from the screen at once. The error
     * entry is cleared in both cases, before any delete answer arrives. A null fileInfo, or a temp
     * binder not yet loaded, makes this do nothing.
     */
    open fun removeAttachment(fileInfo: FileInfo?) {
        Log.d(TAG, "removeAttachment: fileInfo=$fileInfo")
        val interactor = fileFolderInteractor
        if (interactor != null && fileInfo != null) {
            // Can only delete uploaded files.
            val fileItem = uploadedFiles[fileInfo.uuid]
            if (fileItem != null) {
                interactor.deleteBinders(listOf(fileItem), object : ResultCallback<Void> {
                    override fun onSuccess(response: Void?) {
                        Log.d(TAG, "deleteFiles: success")
                        // Remove file info.
                        uploadedFiles.remove(fileInfo.uuid)

                        // Notify UI.
                        fileRemovedEvents.value = fileInfo
                    }

                    // A failed delete is only logged: the file stays in uploadedFiles and stays on
                    // screen.
                    override fun onError2(errorCode: Int, message: String?) {
                        Log.e(TAG, "deleteFiles: errorCode=$errorCode, message=$message")
                    }
                })
            } else {
                fileRemovedEvents.value = fileInfo
            }

            // Remove file error info.
            fileErrors.remove(fileInfo.uuid)
        }
    }

    /**
     * Returns false for action types 75, 77 and 78, and true for any other type.
     */
    open fun isActionAllowed(): Boolean {
        val type = actionData.actionType
        return type != 75 && type != 77 && type != 78
    }

    /**
     * True only for a workflow binder, and only when the action is new (no tempBaseObject) or the
     * edited step's status is 0. No target binder, or a plain binder, gives false.
     */
    open fun canCommitWorkflow(): Boolean {
        val binder = targetBinder
        if (binder != null) {
            if (binder.isWorkflow()) {
                if (!hasTempBinder()) {
                    return true
                }
                val step = workflowStep
                if (step != null && step.status == 0) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Excludes the same three action types as isActionAllowed, so the two answer alike unless a
     * subclass overrides one of them.
     */
    open val isNotifyAllowed: Boolean
        get() {
            val type = actionData.actionType
            return type != 75 && type != 77 && type != 78
        }

    /**
     * Runs three invites in order inside viewModelScope, each only after the previous one reported
     * true. First come teams not yet in the binder, then assignees who are members through a team
     * are invited as individuals, then the remaining assignees, excluding those team members.
     * onSuccess runs only when every step succeeds. A failure stops the chain without any report.
     */
    fun sendInviteRequest(onSuccess: (() -> Unit)? = null) {
        Log.d(TAG, "sendInviteRequest: ")
        val assigneesFromTeam = getAssigneesFromTeam()
        Log.d(TAG, "sendInviteRequest: assigneesFromTeam=$assigneesFromTeam")
        viewModelScope.launch {
            var result = inviteTeams()
            // Skipped when getAssigneesFromTeam found no such members.
            if (result && !assigneesFromTeam.isNullOrEmpty()) {
                result = inviteTeamMembersAsIndividual(assigneesFromTeam)
            }
            if (result) {
                // A null list comes from getUsers returning null, and inviteAssignees then lets
                // nobody through.
                result = inviteAssignees(assigneesFromTeam)
            }
            if (result) {
                onSuccess?.invoke()
            }
        }
    }

    /**
     * Copy files from source binder to another binder.
     *
     * @param fromBinderId    source binder id.
     * @param files           File list to be copied.
     * @param newFileNames    New file name list if rename a file.
     * @param suppressFeedNew Suppress feed notification for new file creation.
     * @param suppressFeed    Suppress feed notification.
     * @param callback        Callback after copy file.
     */
    protected fun copyFilesFrom(
        fromBinderId: String, files: List<FileItem>, newFileNames: List<String>?,
        toBinderId: String, toFolder: FolderItem?, suppressFeedNew: Boolean = true,
        suppressFeed: Boolean = false, callback: ResultCallback<List<FileItem>>? = null
    ) {
        // Performs the copy against binder. It subscribes a new file interactor to the source,
        // fetches the first file's parent folder when a listener exists, sets the listener, and
        // copies with createBinder into toBinderId under newFileNames. Both answers clear the
        // interactor's cache and then call onDone, which releases the BoardCreator when one was
        // used.
        fun doCopyFiles(
            binder: Board, hasListener: Boolean, files: List<FileItem>, toBinderId: String,
            toFolder: FolderItem?, newFileNames: List<String>?, suppressFeedNew: Boolean,
            suppressFeed: Boolean, callback: ResultCallback<List<FileItem>>?, onDone: (() -> Unit)? = null
        ) {
            Log.d(TAG, "doCopyFiles: ")
            val interactor = BinderFileFolderInteractorImpl()
            interactor.subscribeEvents(binder, null, null)
            if (hasListener) {
                val firstFile = files.firstOrNull()
                if (firstFile != null) {
                    interactor.fetchMember(firstFile.parentFolder, null)
                }
            }
            interactor.setListener(MEPClientDelegate.getCustomContentHandler())
            interactor.createBinder(
                files, toBinderId, toFolder, newFileNames, suppressFeedNew, suppressFeed, null,
                object : ResultCallback<List<FileItem>> {
                    override fun onSuccess(response: List<FileItem>?) {
                        Log.d(TAG, "copyFiles: success")
                        callback?.onSuccess(response)
                        interactor.clearCache()
                        onDone?.invoke()
                    }

                    override fun onError2(errorCode: Int, message: String) {
                        Log.e(TAG, "copyFiles: errorCode=$errorCode, message=$message")
                        callback?.onError2(errorCode, message)
                        interactor.clearCache()
                        onDone?.invoke()
                    }
                })
        }

        Log.d(TAG, "copyFilesFrom: fromBinderId=$fromBinderId, toBinderId=$toBinderId")
        val srcBinder = Board()
        srcBinder.setObjectId(fromBinderId)

        // Make sure we can get feed item from source binder.
        val hasListener = MEPClientDelegate.getCustomContentHandler() != null
        Log.d(TAG, "copyFilesFrom: hasListener=$hasListener")
        // With a client listener, the source binder is loaded first and copying starts in
        // onBinderLoaded. Without one, copying starts at once against a Board holding only
        // the id.
        if (hasListener) {
            val interactor = BoardCreator(srcBinder)
            interactor.addFlowChangeListener(object : BoardFlowApi.FlowChangeAdapter() {
                override fun onOnlineChanged(upToDate: Boolean) {
                    doCopyFiles(
                        srcBinder, hasListener, files, toBinderId, toFolder, newFileNames,
                        suppressFeedNew, suppressFeed, callback
                    ) { interactor.release() }
                }
            })
            // The success answer does nothing, because onOnlineChanged starts the copy. A failed
            // join releases the creator and the copy never runs, so callback is not called.
            interactor.joinBoardById(fromBinderId, object : ResultCallback<app.workflow.MeetLoadResult> {
                override fun onSuccess(result: app.workflow.MeetLoadResult?) {
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e(TAG, "copyFilesFrom: errorCode=$errorCode, message=$message")
                    interactor.release()
                }
            })
        } else {
            doCopyFiles(
                srcBinder, hasListener, files, toBinderId, toFolder, newFileNames,
                suppressFeedNew, suppressFeed, callback
            )
        }
    }

    /**
     * expiryDate is an offset in milliseconds from now, not a date. The result is
     * DateUtils.endOfDay of now plus that offset, so an offset of one day gives the end of
     * tomorrow.
     */
    protected fun calculateExpiry(expiryDate: Long): Long {
        return DateUtils.endOfDay(System.currentTimeMillis() + expiryDate)
    }

    private fun createImageFiles(imgList: List<ImageProcessor.BitmapInfo>?) {
        Log.d(TAG, "createImageFiles()")

        // Do not proceed if the image list is null.
        if (imgList == null) {
            Log.w(TAG, "createImageFiles: empty image list!")
            return
        }

        for ((index, b) in imgList.withIndex()) {
            // Example: with 48 files pending and 5 images, the first two are added and bring the
            // count to 50. At index 2 the limit is hit and the error reports 3.
            if (isPendingFull()) {
                // File count limit reached, stop uploading more files.
                limitEvents.value = FileLimitReachedError(imgList.size - index)
                break
            }
            createImageFile(b)
        }
    }

    /**
     * A single image skips the isPendingFull check that lists go through, so it is added even at
     * the limit.
     */
    fun uploadImageList(imgList: List<ImageProcessor.BitmapInfo>) {
        Log.d(TAG, "uploadImageList: ")
        if (imgList.size == 1) {
            createImageFile(imgList[0])
        } else {
            createImageFiles(imgList)
        }
    }

    /**
     * Each image is tracked and shown before it is checked, so an empty or oversized image still
     * appears in the list, marked failed, and no request is sent. The request id is kept on the
     * FileInfo so that onCleared can cancel the upload.
     */
    private fun createImageFile(b: ImageProcessor.BitmapInfo) {
        Log.d(TAG, "createImageFile(), path=${b.filePath}")

        val fileInfo = FileInfo.create(b.filePath)

        // Keep track of pending files.
        pendingFiles.add(fileInfo)

        // Notify UI.
        fileAddedEvents.value = fileInfo
        // Empty files are recorded with code 2050 and oversized ones with 160. These early exits
        // go straight to recordUploadError and leave pendingUploadCount untouched.
        if (!FileUtil.isNonEmpty(fileInfo)) {
            recordUploadError(fileInfo, ActionUploadException(2050, ""))
            return
        }
        if (FileUtil.exceedsSizeLimit(listOf(fileInfo))) {
            Log.w(TAG, "createImageFile: exceed file size limit!")
            recordUploadError(fileInfo, ActionErrorInfo(160, ""))
            return
        }

        // Extract file name from path.
        val name = FileHelper.getFileName(b.filePath, null)
        // findNextFileName hands back the same name once the temp binder's files are fetched. It
        // hands back null while the temp binder is not loaded, and that stops this upload with the
        // file left pending.
        findNextFileName(name, object : ResultCallback<String> {
            override fun onSuccess(newFileName: String?) {
                if (TextUtils.isEmpty(newFileName)) {
                    return
                }

                // Create the image file.
                val importer = fileService
                if (importer != null) {
                    // Treat gif as image.
                    if (!TextUtils.isEmpty(b.name) && DialogUtils.isGif(b.name)) {
                        b.isGif = true
                    }
                    // A gif passes its own name as the extra argument; any other image passes null
                    // there.
                    val resp = importer.createImageFile4(
                        null, null,
                        b.filePath, newFileName, b.width.toLong(), b.height.toLong(),
                        b.mimeType, if (b.isGif) b.name else null,
                        false, null, object : ResultCallback<FileItem> {
                            override fun onSuccess(response: FileItem?) {
                                handleFileUploadSuccess(fileInfo, response!!, null)
                            }

                            override fun onError2(errorCode: Int, message: String) {
                                handleFileUploadFailure(fileInfo, ActionUploadException(errorCode, message), null)
                            }
                        }
                    )

                    // resp is null when no request was queued, and the file then has no request id
                    // for onCleared to cancel.
                    if (resp != null) {
                        fileInfo.requestId = resp.requestId
                    }
                }
            }

            override fun onError2(errorCode: Int, message: String) {
                Log.e(TAG, "findNextFileName: errorCode=$errorCode, message=$message")
                handleFileUploadFailure(fileInfo, ActionUploadException(errorCode, message), null)
            }
        })
    }

    /**
     * pendingUploadCount is set to the full list size before any file is checked, and each upload
     * answer counts it down. Example: with 45 files pending and 8 valid files, five are sent and
     * the limit error reports 3.
     */
    fun uploadMultiFiles(infoList: List<FileInfo>) {
        Log.d(TAG, "uploadMultiFiles: infoList=$infoList")
        pendingUploadCount = infoList.size
        Log.d(TAG, "uploadMultiFiles: uploadFilesCount=$pendingUploadCount")
        for ((index, fileInfo) in infoList.withIndex()) {
            if (isPendingFull()) {
                // File count limit reached, stop uploading more files.
                limitEvents.value = FileLimitReachedError(infoList.size - index)
                break
            }
            uploadFile(fileInfo, null)
        }
    }

    /**
     * An invalid file is reported to callback with code 404 and never joins pendingFiles.
     * Otherwise a content uri is preferred over resourcePath. With neither, the file stays pending
     * with no request and no error.
     */
    private fun uploadFile(fileInfo: FileInfo, callback: ResultCallback<FileItem>?) {
        Log.d(TAG, "uploadFile(), file={}", fileInfo)
        if (!FileValidator.isValid(fileInfo)) {
            Log.w(TAG, "uploadFile: invalid path")
            if (callback != null) {
                callback.onError2(404, "invalid file")
            }
            return
        }

        // Keep track of pending files.
        pendingFiles.add(fileInfo)

        // Notify UI.
        fileAddedEvents.value = fileInfo
        if (!FileUtil.isNonEmpty(fileInfo)) {
            recordUploadError(fileInfo, ActionUploadException(2050, ""))
            return
        }
        if (FileUtil.exceedsSizeLimit(listOf(fileInfo))) {
            Log.w(TAG, "uploadFile: exceed file size limit!")
            recordUploadError(fileInfo, ActionUploadException(160, ""))
            return
        }
        findNextFileName(fileInfo.name, object : ResultCallback<String> {
            override fun onSuccess(newFileName: String?) {
                if (TextUtils.isEmpty(newFileName)) {
                    return
                }
                val importer = fileService
                if (importer != null) {
                    if (fileInfo.uri != null) {
                        val resp = importer.uploadUriFile(
                            null, null, fileInfo.uri,
                            newFileName, false, null, object : ResultCallback<FileItem> {
                                override fun onSuccess(response: FileItem?) {
                                    handleFileUploadSuccess(fileInfo, response!!, callback)
                                }

                                override fun onError2(errorCode: Int, message: String) {
                                    handleFileUploadFailure(fileInfo, ActionUploadException(errorCode, message), callback)
                                }
                            }
                        )

                        if (resp != null) {
                            fileInfo.requestId = resp.requestId
                        }
                    } else if (!TextUtils.isEmpty(fileInfo.resourcePath)) {
                        val resp = importer.uploadResourceFile2(
                            null, null,
                            fileInfo.resourcePath, newFileName, false, null,
                            object : ResultCallback<FileItem> {
                                override fun onSuccess(response: FileItem?) {
                                    handleFileUploadSuccess(fileInfo, response!!, callback)
                                }

                                override fun onError2(errorCode: Int, message: String) {
                                    handleFileUploadFailure(fileInfo, ActionUploadException(errorCode, message), callback)
                                }
                            }
                        )

                        if (resp != null) {
                            fileInfo.requestId = resp.requestId
                        }
                    } else {
                        Log.w(TAG, "uploadFile: invalid uri or path")
                    }
                }
            }

            override fun onError2(errorCode: Int, message: String) {
                Log.e(TAG, "findNextFileName() onError, errorCode={}, message={}", errorCode, message)
                handleFileUploadFailure(fileInfo, ActionUploadException(errorCode, message), callback)
            }
        })
    }

    /**
     * Callers get no direct result: the empty callback only fills uploadFile's parameter. The
     * outcome reaches the screen through the same LiveData as other uploads.
     */
    fun uploadScanDoc(file: File) {
        Log.d(TAG, "uploadScanDoc: file=$file")
        val fileInfo = FileInfo.create(file.path)
        uploadFile(fileInfo, object : ResultCallback<FileItem> {
            override fun onSuccess(response: FileItem?) {
            }

            override fun onError2(errorCode: Int, message: String?) {
            }
        })
    }

    /**
     * A picked uri is preferred over a path, both for building the FileInfo and for choosing the
     * upload call.
     */
    fun uploadVideo(info: ImageProcessor.PickedVideo) {
        Log.d(TAG, "uploadVideo: ")
        val fileInfo: FileInfo? = if (info.uri != null) {
            FileInfo.fromUri(MEPClient.getContext(), info.uri)
        } else if (!TextUtils.isEmpty(info.path)) {
            FileInfo.create(info.path)
        } else {
            null
        }

        // Bail out if the file info is invalid.
        if (fileInfo == null) {
            Log.w(TAG, "uploadVideo: invalid file info")
            return
        }

        // Keep track of pending files.
        pendingFiles.add(fileInfo)

        // Notify UI.
        fileAddedEvents.value = fileInfo

        // Check for file emptiness and size limit.
        if (!FileUtil.isNonEmpty(fileInfo)) {
            recordUploadError(fileInfo, ActionUploadException(2050, ""))
            return
        }
        if (FileUtil.exceedsSizeLimit(listOf(fileInfo))) {
            Log.w(TAG, "uploadVideo: exceed max file size!")
            recordUploadError(fileInfo, ActionUploadException(160, ""))
            return
        }

        // Proceed to find next file name.
        findNextFileName(info.fileName, object : ResultCallback<String> {
            override fun onSuccess(newFileName: String?) {
                if (TextUtils.isEmpty(newFileName)) {
                    return
                }
                if (fileService == null) {
                    return
                }

                // Create the video file item.
                val uploadCallback = object : ResultCallback<FileItem> {
                    override fun onSuccess(response: FileItem?) {
                        handleFileUploadSuccess(fileInfo, response!!, null)
                    }

                    override fun onError2(errorCode: Int, message: String) {
                        handleFileUploadFailure(fileInfo, ActionUploadException(errorCode, message), null)
                    }
                }
                val resp = if (info.uri != null) {
                    fileService!!.uploadUriFile(
                        null, null, info.uri, newFileName, false,
                        null, uploadCallback
                    )
                } else if (!TextUtils.isEmpty(info.path)) {
                    fileService!!.uploadResourceFile2(
                        null, null, info.path, newFileName,
                        false, null, uploadCallback
                    )
                } else {
                    null
                }

                if (resp != null) {
                    fileInfo.requestId = resp.requestId
                }
            }

            // A failed name lookup here dismisses the progress alert and records the error on the
            // file.
            override fun onError2(errorCode: Int, message: String) {
                Log.e(TAG, "createVideoFile(), errorCode=$errorCode, message=$message")

                // Hide progress.
                dismissLargeFileAlert.value = ActionAlertType.DISMISS_LARGE_FILE_ALERT
                recordUploadError(fileInfo, ActionUploadException(errorCode, message))
            }
        })
    }

    /**
     * Invite the assignees who are not binder members yet.
     * @param excludedUsers - users who are already invited via teams
     */
    private suspend fun inviteAssignees(excludedUsers: List<String>?): Boolean = suspendCoroutine { cont ->
        Log.d(TAG, "inviteAssignees: excludedUsers=$excludedUsers")
        val binder = targetBinder
        if (binder != null) {
            val memberIds = binder.getUsers(true).map { it.userId }
            // Owner collaborators are left out here because inviteTeams handles them. A user is
            // invited only when not already a binder member and not in excludedUsers. A null
            // excludedUsers lets nobody through, so the call then resumes true without sending a
            // request.
            val inviteeUserIds = assignees.filter { it.assignee != null }
                .filterNot {
                    val user = it.assignee
                    user is BoardCollaborator && user.isOwner()
                }
                .filter {
                    !memberIds.contains(it.assignee!!.userId) && excludedUsers != null &&
                        !excludedUsers.contains(it.assignee!!.userId)
                }
                .map { it.assignee!!.userId }
            Log.d(TAG, "inviteAssignees: inviteeUserIds=$inviteeUserIds")
            if (inviteeUserIds.isNotEmpty()) {
                BoardCreator(binder).inviteMembers(inviteeUserIds, true, true, true, object : ResultCallback<Void> {
                    override fun onSuccess(response: Void?) {
                        cont.resume(true)
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        cont.resume(false)
                    }
                })
            } else {
                Log.d(TAG, "inviteAssignees: already binder member")
                cont.resume(true)
            }
        }
    }

    /**
     * The file list is fetched only to confirm that the temp binder answers, and the name comes
     * back unchanged. With no file interactor yet, callers receive null, and each upload path
     * treats that as a reason to stop.
     */
    private fun findNextFileName(fileName: String, callback: ResultCallback<String>) {
        val interactor = fileFolderInteractor
        if (interactor == null) {
            callback.onSuccess(null)
            return
        }
        interactor.fetchMember(null, object : ResultCallback<List<FileItem>> {
            override fun onSuccess(response: List<FileItem>?) {
                callback.onSuccess(fileName)
            }

            override fun onError2(errorCode: Int, message: String) {
                callback.onError2(errorCode, message)
            }
        })
    }

    /**
     * Invites the given user ids as plain members of targetBinder. sendInviteRequest passes in the
     * assignees who are members through a team.
     */
    private suspend fun inviteTeamMembersAsIndividual(inviteeUserIds: List<String>): Boolean = suspendCoroutine { cont ->
        Log.d(TAG, "inviteTeamMembersAsIndividual: ")
        val binder = targetBinder
        if (binder != null) {
            BoardCreator(binder).inviteMembers(inviteeUserIds, true, true, true, object : ResultCallback<Void> {
                override fun onSuccess(response: Void?) {
                    cont.resume(true)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    cont.resume(false)
                }
            })
        }
    }

    /**
     * Assignees that are BoardCollaborator owners are treated as team entries and invited by
     * groupId, unless that group is already among the binder's teams. With no target binder the
     * result is false, which ends sendInviteRequest.
     */
    private suspend fun inviteTeams(): Boolean = suspendCoroutine { cont ->
        Log.d(TAG, "inviteTeams")
        val binder = targetBinder
        if (binder != null) {
            val existingTeamIds = binder.getTeams().map { it.groupId }
            val teamIds = assignees.filter { it.assignee != null }
                .filter {
                    val user = it.assignee
                    user is BoardCollaborator && user.isOwner()
                }
                .filter { !existingTeamIds.contains(it.assignee!!.groupId) }
                .map { it.assignee!!.groupId }
            Log.d(TAG, "inviteTeams: inviteeTeamIds=$teamIds")
            if (teamIds.isNotEmpty()) {
                BoardCreator(binder).inviteTeams(teamIds, true, true, true, object : ResultCallback<Void> {
                    override fun onSuccess(response: Void?) {
                        cont.resume(true)
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        cont.resume(false)
                    }
                })
            } else {
                Log.d(TAG, "inviteTeams: already binder member")
                cont.resume(true)
            }
        } else {
            Log.w(TAG, "inviteTeams: no target binder")
            cont.resume(false)
        }
    }

    /**
     * An owner collaborator counts only once joined. Anyone else counts when found among
     * targetBinder's members with a pending invite or a joined state. With no target binder, a
     * non-owner gives false.
     */
    fun isAssigneeInWorkflow(assignee: User): Boolean {
        if (assignee is BoardCollaborator) {
            if (assignee.isOwner()) {
                return assignee.isJoined()
            }
        }
        val member = findMember(assignee.userId)
        return member != null && (member.isInvitePending() || member.isJoined())
    }

    // User ids of the assignees who joined the binder via a team.
    private fun getAssigneesFromTeam(): List<String>? {
        val assigneeIds = assignees.filter { it.assignee != null }.map { it.assignee!!.userId }
        val binder = targetBinder
        if (binder != null) {
            val members = binder.getUsers()
            if (members != null) {
                return members.filter { assigneeIds.contains(it.userId) }
                    .filter { it.isFromTeam() }
                    .map { it.userId }
            }
        }
        // Null, not an empty list, is returned when there is no target binder or its member list
        // is null.
        return null
    }

    /**
     * Shared end of every failed upload request. It counts the answer against pendingUploadCount,
     * marks the file failed, and forwards the error code and message to the caller's callback.
     * Example: after uploadMultiFiles with 3 files, the third answer, success or failure, brings
     * the count to 0 and dismisses the alert.
     */
    internal fun handleFileUploadFailure(
        fileInfo: FileInfo, error: ErrorInfo, callback: ResultCallback<FileItem>?
    ) {
        // Hide progress if no more files to upload.
        if (--pendingUploadCount <= 0) {
            dismissLargeFileAlert.value = ActionAlertType.DISMISS_LARGE_FILE_ALERT
        }
        recordUploadError(fileInfo, error)
        callback?.onError2(error.code, error.message)
    }

    /**
     * The error is stored before pendingFiles is re-sorted with fileComparator, so the failed file
     * already sorts to the front when uploadFileEvents fires.
     */
    private fun recordUploadError(fileInfo: FileInfo, error: ErrorInfo) {
        errorEvents.value = error
        fileErrors[fileInfo.uuid] = error
        Collections.sort(pendingFiles, fileComparator)

        // Notify error.
        uploadFileEvents.value = fileInfo
    }

    /**
     * Shared end of every successful upload request. It counts the answer and records the remote
     * item under the local uuid, so isUploading then skips the file. It also answers the caller
     * and lets onFileUploaded add the item to attachedFiles.
     */
    internal fun handleFileUploadSuccess(
        fileInfo: FileInfo, fileItem: FileItem, callback: ResultCallback<FileItem>?
    ) {
        Log.d(TAG, "handleFileUploadSuccess: ")
        // Hide progress if no more files to upload.
        if (--pendingUploadCount <= 0) {
            dismissLargeFileAlert.value = ActionAlertType.DISMISS_LARGE_FILE_ALERT
        }
        uploadedFiles[fileInfo.uuid] = fileItem
        uploadFileEvents.value = fileInfo
        callback?.onSuccess(fileItem)
        onFileUploaded(fileItem)
    }

    /**
     * Member, page, refresh and file-removal events from the file interactor are ignored here.
     * Only file additions and updates are acted on.
     */
    override fun onMembersAdded(folders: List<FolderItem>?) {
    }

    override fun onMembersUpdated(folders: List<FolderItem>?) {
    }

    override fun onMembersRemoved(folders: List<FolderItem>?) {
    }

    override fun onMemberChanged(folder: FolderItem?) {
    }

    override fun onPagesAdded(pages: List<BinderPage>?) {
    }

    override fun onPagesUpdated(pages: List<BinderPage>?) {
    }

    override fun onPagesRemoved(pages: List<BinderPage>?) {
    }

    override fun onRefresh() {
    }

    override fun onFilesRemoved(files: List<FileItem>?) {
    }

    /**
     * Updates go to an overridable hook.
     */
    override fun onFilesUpdated(files: List<FileItem>?) = onBinderFilesUpdated(files)

    /**
     * Looks for the first updated item whose id matches an uploaded file, emits that file's local
     * FileInfo once, then returns. Later matches in the same batch are not reported. Files added
     * through addAttachmentFrom can match too, since they sit in both collections.
     */
    open fun onBinderFilesUpdated(files: List<FileItem>?) {
        if (files != null) {
            for (file in files) {
                for ((key, value) in uploadedFiles) {
                    if (TextUtils.equals(file.id, value.id)) {
                        // An uploaded entry with no matching pending FileInfo is skipped, and the
                        // scan goes on.
                        val info = pendingFiles.firstOrNull { TextUtils.equals(it.uuid, key) } ?: continue
                        Log.d(TAG, "onBinderFilesUpdated: file=$file")
                        uploadFileEvents.value = info
                        return
                    }
                }
            }
        }
    }

    /**
     * Only uploaded files are attached, and only those not attached yet (an upload of this model's
     * own is attached once its upload answers). At the limit, the error carries files.size minus those
     * attached so far. For example, 10 files with 4 attached reports 6.
     */
    override fun onFilesAdded(files: List<FileItem>?) {
        if (files != null) {
            var count = 0
            for (file in files) {
                if (!file.isUploaded()) {
                    continue
                }
                if (isPendingFull()) {
                    limitEvents.value = FileLimitReachedError(files.size - count)
                    return
                }
                if (uploadedFiles.values.none { it.id == file.id }) {
                    addAttachmentFrom(file)
                    count++
                }
            }
        }
    }

    /**
     * A placeholder user is swapped for the first role of workflow whose roleName appears inside
     * the user's id. For example, a placeholder id containing Reviewer maps to a role named
     * Reviewer. Real users, and placeholders with no match or no workflow, come back unchanged.
     */
    fun convertToWorkflowRole(userObject: User): User {
        var role: WorkflowRole? = null
        if (userObject.isPlaceholder()) {
            val flow = workflow
            if (flow != null) {
                role = flow.roles.firstOrNull { userObject.userId.contains(it.roleName) }
            }
        }
        Log.d(TAG, "convertToWorkflowRole userId = " + userObject.userId + " - " + role + " - " + userObject)
        return role ?: userObject
    }

    /**
     * Creates a server-side temporary binder and joins it, then calls loadTempBinder once joined.
     * tempBinder's objectId is set when the joined binder reports its online state. A failure to
     * create is only logged, and commit then keeps returning early.
     */
    open fun createTempConversation() {
        Log.d(TAG, "createTempConversation: ")
        InteractorFactory.getInstance().createBinderInteractor().createTempBinder(object : ResultCallback<UserBinder> {
            override fun onSuccess(response: UserBinder?) {
                Log.d(TAG, "createTempConversation: success")
                tempConversation = BoardCreator()
                tempConversation!!.addFlowChangeListener(object : BoardFlowApi.FlowChangeAdapter() {
                    override fun onOnlineChanged(upToDate: Boolean) {
                        tempBinder.setObjectId(response!!.boardId)
                    }
                })
                // once joined, its file services are set up, through which the action's files are uploaded
                tempConversation!!.joinBoardById(response!!.boardId, object : ResultCallback<app.workflow.MeetLoadResult> {
                    override fun onSuccess(result: app.workflow.MeetLoadResult?) {
                        loadTempBinder()
                    }
                })
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "onError: errorCode=$errorCode, message=$message")
            }
        })
    }

    /**
     * URL files skip the emptiness, size and name checks and do not count against
     * pendingUploadCount. Success and failure are handled inline, not through
     * handleFileUploadSuccess and handleFileUploadFailure. Before the temp binder is loaded,
     * nothing is tracked or sent.
     */
    fun createUrlFile(url: String) {
        Log.d(TAG, "createUrlFile: url=$url")
        val importer = fileService
        if (importer != null) {
            val fileInfo = FileInfo.fromUrl(url)
            pendingFiles.add(fileInfo)
            fileAddedEvents.value = fileInfo
            val resp = importer.createUrlFile3(null, null, url, null, false, null, object : ResultCallback<FileItem> {
                override fun onSuccess(response: FileItem?) {
                    uploadedFiles[fileInfo.uuid] = response!!
                    uploadFileEvents.value = fileInfo
                    onFileUploaded(response)
                }

                override fun onError2(errorCode: Int, message: String) {
                    Log.e(TAG, "createUrlFile errorCode = $errorCode, message = $message")
                    recordUploadError(fileInfo, ActionUploadException(errorCode, message))
                }
            })
            if (resp != null) {
                fileInfo.requestId = resp.requestId
            }
        }
    }

    /**
     * && binds tighter than ||, so this is true when tempBaseObject exists and is editable, or
     * whenever pendingStep is set.
     */
    open fun isEditMode(): Boolean {
        val obj = tempBaseObject
        return obj != null && obj.isEditable() || pendingStep != null
    }

    /**
     * Reuses the target binder's workflow when it has one; otherwise it asks for a new one with an
     * empty name and description. It resumes null on failure, so callers have to check the result.
     */
    protected suspend fun createWorkflow(): Workflow? = suspendCoroutine { cont ->
        Log.d(TAG, "createWorkflow: ")
        val existing = targetBinder?.workflow
        if (existing != null) {
            Log.d(TAG, "createWorkflow: workflow already existing.")
            cont.resume(existing)
        } else {
            BoardCreator(targetBinder).createWorkflow("", "", object : ResultCallback<Workflow> {
                override fun onSuccess(response: Workflow?) {
                    cont.resume(response)
                }

                override fun onError2(errorCode: Int, message: String?) {
                    cont.resume(null)
                }
            })
        }
    }

    /**
     * Reports a change only when all of these hold: an object is being edited (tempBaseObject
     * set), a workflowStep exists, and the user chose a notify value that differs from the step's.
     * An unset choice never counts as a change.
     */
    protected fun isNotifyChanged(): Boolean {
        var changed = false
        if (hasTempBinder()) {
            val step = workflowStep
            if (step != null && enableNotify != null) {
                if (step.isNotifyEnabled() != enableNotify) {
                    changed = true
                }
            }
        }
        return changed
    }

    // Called forms of UploadVideoCallback and SendInviteRequestLambda.
    internal val creatingFlag get() = dismissLargeFileAlert
    internal val fileUploadedEvent get() = uploadFileEvents
    internal fun notifyUploadError(fileInfo: FileInfo, error: ErrorInfo) = recordUploadError(fileInfo, error)
    internal suspend fun inviteTeamMembersStatic(userIds: List<*>) = inviteTeamMembersAsIndividual(userIds.filterIsInstance<String>())
    internal suspend fun inviteAssigneesStatic(userIds: List<*>?) = inviteAssignees(userIds?.filterIsInstance<String>())
    internal suspend fun inviteTeamsStatic() = inviteTeams()

    /**
     * Reached from every upload path, from URL files, from addAttachmentFrom and from the
     * single-file createImageFile. A subclass that overrides this without calling super leaves the
     * file out of attachedFiles.
     */
    open fun onFileUploaded(file: FileItem) {
        addAttachedFile(file)
        // The screens list the uploaded file once its pick has left pendingFiles.
        fileEvents.value = null
    }

    /**
     * For every outgoing integration action that has a stored result, the result is cleared, and
     * all the changed outgoings are sent back in one updateWorkflowOutgoing call. Example: a step
     * with one outgoing of sequence 2, holding one integration with one action that has a result,
     * yields one step object. That object holds one outgoing with sequence 2 and the integrations
     * text without the result. When nothing is collected, onSuccess runs at once; after a failed
     * update it is not called.
     */
    fun updateWorkflowStepOutgoings(workflowStep: WorkflowStep?, onSuccess: (() -> Unit)? = null) {
        val steps = JSONArray()
        if (workflowStep != null) {
            val outgoings = workflowStep.outgoings
            if (outgoings != null) {
                for (outgoing in outgoings) {
                    val integrations = JSONArray(outgoing.integrations)
                    for (i in 0 until integrations.length()) {
                        val actions = integrations.getJSONObject(i).optJSONArray("actions")
                        // A new outgoings array is built for each integration. A step object is
                        // added for each integration, even when none of its actions had a result.
                        val newOutgoings = JSONArray()
                        for (j in 0 until actions.length()) {
                            val action = actions.getJSONObject(j)
                            // Drop the previous result and resend the integrations.
                            if (action.has("result")) {
                                // The removal changes the parsed integrations array itself, so the
                                // text stored next reflects every result removed so far in this
                                // integration.
                                action.remove("result")
                                val outgoingObject = JSONObject()
                                outgoingObject.put("sequence", outgoing.sequence)
                                outgoingObject.put("integrations", integrations.toString())
                                newOutgoings.put(outgoingObject)
                            }
                        }
                        val stepObject = JSONObject()
                        stepObject.put("sequence", workflowStep.sequence)
                        stepObject.put("outgoings", newOutgoings)
                        steps.put(stepObject)
                    }
                }
            }
        }
        if (steps.length() > 0) {
            Log.d(TAG, "updateWorkflowStepOutgoings steps = $steps")
            val flow = workflow
            if (flow != null) {
                val interactor = BinderWorkflowInteractor()
                interactor.init(flow, null, null)
                interactor.updateWorkflowOutgoing(steps, object : ResultCallback<Void> {
                    override fun onSuccess(response: Void?) {
                        // The interactor is created for this one update and is destroyed on both
                        // answers.
                        interactor.destroy()
                        onSuccess?.invoke()
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        interactor.destroy()
                    }
                })
            }
        } else if (onSuccess != null) {
            onSuccess.invoke()
        }
    }

    /**
     * Files still uploading count as valid; only files with a recorded error are left out.
     */
    fun hasValidAttachments(): Boolean {
        return pendingFiles.filter { fileErrors[it.uuid] == null }.isNotEmpty()
    }

    /**
     * Whether the pending file limit is reached.
     */
    open fun isPendingFull(): Boolean {
        // Example: with 50 entries, failed ones included, and hasLimit true, no more files are
        // accepted. Attachments removed through removeAttachment still count, because only
        // onCleared clears pendingFiles.
        return pendingFiles.size >= 50 && hasLimit()
    }

    /**
     * True while any pending file has neither an uploaded item nor an error. A file that stopped
     * without a request, as when the temp binder is not loaded, keeps this true.
     */
    fun isUploading(): Boolean {
        for (info in pendingFiles) {
            if (fileErrors[info.uuid] != null || uploadedFiles[info.uuid] != null) {
                continue
            }
            return true
        }
        return false
    }

    fun findMember(userId: String): BoardCollaborator? {
        val binder = targetBinder
        return binder?.getMemberByUserId(userId)
    }

    /**
     * Uses tempBinder's objectId, which is empty until the temp binder has been joined, and
     * resumes null on failure.
     */
    protected suspend fun generateTempBinderViewToken(): String? = suspendCoroutine { cont ->
        Log.d(TAG, "generateTempBinderViewToken: ")
        BinderUtil.generateViewToken(tempBinder.objectId, object : ResultCallback<String> {
            override fun onSuccess(response: String?) {
                cont.resume(response)
            }

            override fun onError2(errorCode: Int, message: String?) {
                cont.resume(null)
            }
        })
    }

    /** True while no target binder is chosen: the screens pass an empty id when none is given. */
    fun isTargetBinderMissing(): Boolean = TextUtils.isEmpty(targetBinder?.objectId)

    /** True while a flow step waits to be added after the flow is created. */
    fun hasCachedStep(): Boolean = cachedStep != null

    /**
     * Answers from tempBaseObject, not from tempBinder: true only while an existing object is
     * being edited.
     */
    open fun hasTempBinder(): Boolean {
        return tempBaseObject != null
    }

    fun isWorkflowStepCompleted(): Boolean {
        val step = workflowStep
        return step != null && step.isCompleted()
    }

    /**
     * Action types 10, 20, 30, 50, 75 and 79 are supported. Type 75 is in this list even though
     * isActionAllowed returns false for it.
     */
    fun isSupportedType(): Boolean {
        val type = actionData.actionType
        return type == 10 || type == 20 || type == 79 || type == 75 || type == 30 || type == 50
    }

    /**
     * Subclasses can override this method to cleanup.
     */
    open fun onCleanup() {
    }

    /**
     * Pending uploads are cancelled by request id before the temp binder is deleted. Both happen
     * only when the temp binder has an id and deletion was not turned off, and the delete answer
     * is ignored. The interactors, file lists and EventBus registration are released in every
     * case. fileErrors and attachedFiles are not cleared here.
     */
    override fun onCleared() {
        Log.d(TAG, "onCleared: deleteTempBinderAtLast=$deleteTempBinderAtLast")
        if (!TextUtils.isEmpty(tempBinder.objectId) && deleteTempBinderAtLast) {
            for (info in pendingFiles) {
                UploadManager.cancel(info.requestId)
            }
            BoardCreator(tempBinder).deleteBinder(object : ResultCallback<Void> {
                override fun onSuccess(response: Void?) {
                }

                override fun onError2(errorCode: Int, message: String?) {
                }
            })
        }
        // Each interactor is reset or has its cache cleared before its reference is dropped.
        fileService?.reset()
        fileService = null
        uploader?.clearCache()
        uploader = null
        fileFolderInteractor?.clearCache()
        fileFolderInteractor = null
        tempConversation?.release()
        tempConversation = null
        conversation?.release()
        conversation = null
        pendingUploadCount = 0
        pendingFiles.clear()
        uploadedFiles.clear()
        EventBus.getDefault().unregister(this)
        binderId = null
        flowName = null
        flowDescription = null
        timer?.cleanup()
        timer = null
        super.onCleared()
    }

    /**
     * Handles Payload code 216, which carries items selected in another binder. They are copied
     * from the binder in the binder_id extra to the one in the sourceBoardId extra, under names
     * made unique against the pending files. They go into the folder from the BinderFolderVO
     * extra, if that extra is present. Other codes are ignored.
     */
    @Subscribe
    fun onSubscribeEvent(event: Payload) {
        if (event.code == 216) {
            val items = event.data as? List<*>
            val binderId = (event.extras as Bundle).getString("binder_id", null)
            Log.d(TAG, "ACTION_NEW_ACTION_IMPORT_BINDER_PAGES: binderId=$binderId")
            if (items == null || binderId == null) {
                Log.e(TAG, "ACTION_NEW_ACTION_IMPORT_BINDER_PAGES: files or binder is null when import pages from binder.")
                return
            }
            val srcBinder = (event.extras as Bundle).getString("sourceBoardId", null)
            Log.d(TAG, "ACTION_NEW_ACTION_IMPORT_BINDER_PAGES: srcBinder=$srcBinder")
            val files: MutableList<FileItem> = ArrayList()
            // Each item has to be a SelectedItem whose entity is a FileItem; anything else makes
            // the cast throw.
            @Suppress("UNCHECKED_CAST")
            for (item in items as List<SelectedItem>) {
                files.add(item.entity as FileItem)
            }
            val existingNames: MutableList<String> = ArrayList()
            for (info in pendingFiles) {
                val name: CharSequence? = info.name
                if (name != null && name.length > 0) {
                    existingNames.add(info.name)
                }
            }
            // Names are made unique against the non-empty names already in pendingFiles.
            val newFileNames = MediaUtils.getUniqueNames(files, existingNames)
            val bundle = event.extras as Bundle
            // From TIRAMISU on, the typed getParcelable is used; earlier releases use the
            // deprecated untyped form.
            val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelable("BinderFolderVO", Parcelable::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable<Parcelable>("BinderFolderVO") as? Parcelable
            }
            // A missing extra gives a null folder, which copyFilesFrom accepts.
            val vo = Parcels.unwrap<BinderFolderVO>(parcelable)
            val folder = vo?.toBinderFolder()
            copyFilesFrom(binderId, files, newFileNames, srcBinder, folder)
        }
    }

    /**
     * Attaches a file that is already in a binder, without uploading it. The file gets a new local
     * FileInfo and is put in pendingFiles and uploadedFiles together, so it counts as uploaded at
     * once. It then goes through onFileUploaded like a finished upload.
     */
    fun addAttachmentFrom(f: FileItem) {
        Log.d(TAG, "addAttachmentFrom: f=$f")
        val fileInfo = FileInfo.newInstance()
        fileInfo.name = f.name
        val page = f.firstPage
        // Web link pages are shown by their url.
        if (page != null && page.pageType == 60 && !TextUtils.isEmpty(page.url)) {
            fileInfo.uri = Uri.parse(page.url)
            fileInfo.setWebLink(true)
        }
        pendingFiles.add(fileInfo)
        uploadedFiles[fileInfo.uuid] = f
        fileAddedEvents.value = fileInfo
        onFileUploaded(f)
    }

    /**
     * Writes pendingStep into the flow through updateStep. The step data carries the step type,
     * title, assignees, temp binder, view token and the step to follow. It resumes true or false
     * on the answer, and does nothing unless pendingStep is set.
     */
    protected suspend fun addFlowStep(
        baseObj: Entity?, tempBinderViewToken: String?, tempBinderId: String? = ""
    ): Boolean = suspendCoroutine { cont ->
        Log.d(TAG, "addFlowStep: baseObj=$baseObj, tempBinderId=$tempBinderId")
        val step = pendingStep
        if (step != null) {
            // Without a target binder, the flow gets an empty binder id.
            val destBinderId = targetBinder?.objectId ?: ""
            val stepFlowId = step.workflow
            // A step with an empty workflow id falls back to the target binder's workflow.
            val flowId = if (stepFlowId.isEmpty()) targetBinder?.workflow?.id else stepFlowId
            val flow = Workflow(destBinderId, flowId)
            Log.d(TAG, "addFlowStep: flow=$flow")
            val interactor = BinderWorkflowInteractor()
            interactor.init(flow, null)
            // The title is read from each type's own field. Other entities, or a null object, give
            // an empty title.
            val title = when (baseObj) {
                is Todo -> baseObj.title ?: ""
                is SignDocument -> baseObj.name ?: ""
                is Transaction -> baseObj.title ?: ""
                else -> ""
            }
            // Maps the action type to a step type; for example, action type 10 gives 40 and 210
            // gives 50. Any unlisted type gives 0.
            val stepType = when (actionData.actionType) {
                10 -> 40
                20 -> 41
                30 -> 30
                40 -> 31
                50 -> 20
                75 -> 70
                200 -> 60
                210 -> 50
                78 -> 73
                79 -> 74
                else -> 0
            }
            // A temporary step takes the order number restored in loadTempBinder; any other step
            // keeps its own order number.
            val orderNumber: Float
            if (step.isTemporary()) {
                Log.d(TAG, "addFlowStep: using cached order number -> $cachedOrderNum")
                orderNumber = cachedOrderNum
            } else {
                Log.d(TAG, "addFlowStep: add after the current step.")
                orderNumber = step.orderNumber
            }
            val allSteps: MutableList<WorkflowStep> = ArrayList()
            allSteps.addAll(flow.steps)
            allSteps.addAll(flow.milestones.map { it.toStep() })
            // Steps and milestones are merged and sorted by order number, so milestones can be
            // searched for among the steps.
            val stepsBeforeAdded = allSteps.sortedWith(compareBy { it.orderNumber })
            Log.d(
                TAG,
                "addFlowStep: stepsBeforeAdded=$stepsBeforeAdded, currentOrderNum=$orderNumber, newStepPosition=$newStepPosition"
            )
            var nearestMilestone: WorkflowStep? = null
            val stepBeAddedAfter: WorkflowStep?
            if (stepsBeforeAdded.isNotEmpty()) {
                when (newStepPosition) {
                    // The new step goes after the last milestone at or before the pending step's
                    // order number; when there is none, the id sent is null.
                    200 -> {
                        nearestMilestone = stepsBeforeAdded.lastOrNull {
                            it.isMilestone() && step.orderNumber >= it.orderNumber
                        }
                        Log.d(TAG, "addFlowStep: the nearest milestone is $nearestMilestone")
                        stepBeAddedAfter = nearestMilestone
                    }
                    // Looks for the first milestone at or after the pending step. With none, the
                    // new step goes after the last entry; otherwise it goes after the pending step
                    // itself.
                    300 -> {
                        nearestMilestone = stepsBeforeAdded.firstOrNull {
                            it.isMilestone() && step.orderNumber <= it.orderNumber
                        }
                        stepBeAddedAfter = if (nearestMilestone == null) stepsBeforeAdded.last() else step
                    }
                    else -> {
                        nearestMilestone = stepsBeforeAdded.lastOrNull {
                            it.isMilestone() && orderNumber >= it.orderNumber
                        }
                        val cached = cachedStep
                        // Both the pending and cached steps are temporary, so cachedStepIndex
                        // decides the position. Example: with five sorted entries, index 2 picks
                        // the entry at 1, index 5 or more picks the last, and index 0 gives null.
                        // A null index falls back to the pending step.
                        if (step.isTemporary() && cached != null && cached.isTemporary()) {
                            Log.d(TAG, "addFlowStep: run into case 2, cachedStepIndex=$cachedStepIndex")
                            stepBeAddedAfter = if (cachedStepIndex != null && stepsBeforeAdded.isNotEmpty()) {
                                if (cachedStepIndex!! >= stepsBeforeAdded.size) {
                                    stepsBeforeAdded.last()
                                } else if (cachedStepIndex!! - 1 >= 0) {
                                    stepsBeforeAdded[cachedStepIndex!! - 1]
                                } else {
                                    null
                                }
                            } else {
                                step
                            }
                        } else if (step.isTemporary() && cachedStep != null) {
                            Log.d(TAG, "addFlowStep: run into case 1")
                            // Only the pending step is temporary, so the new step goes after the
                            // last entry ordered before the cached step. Example: with entries at
                            // 1, 2 and 4 and the cached step at 4, it goes after the entry at 2.
                            stepBeAddedAfter = stepsBeforeAdded.lastOrNull {
                                it.orderNumber < cachedStep!!.orderNumber
                            }
                        } else {
                            // A non-temporary pending step, or no cached step, means the new step
                            // goes after the pending step.
                            stepBeAddedAfter = step
                        }
                    }
                }
            } else {
                Log.d(TAG, "addFlowStep: stepBeAddedAfter is empty.")
                stepBeAddedAfter = null
            }
            Log.d(TAG, "addFlowStep: stepBeAddedAfter=$stepBeAddedAfter")
            val stepAssignees = assignees.filter { it.assignee != null }.map { it.assignee!! }
            // The default tempBinderId is empty, and an empty or null value selects tempBinder's
            // objectId; any other id is used as given.
            val stepBinderId = if (TextUtils.isEmpty(tempBinderId)) tempBinder.objectId else tempBinderId
            interactor.updateStep(
                step,
                NewWorkflowStepData(
                    stepType, actionData.customData, title, stepBeAddedAfter?.id, stepAssignees,
                    stepBinderId, tempBinderViewToken, baseObj, getTitle(), enableNotify, extraJson
                ),
                object : ResultCallback<Void> {
                    override fun onSuccess(response: Void?) {
                        // The interactor is destroyed on both answers, before the coroutine
                        // resumes.
                        interactor.destroy()
                        cont.resume(true)
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        interactor.destroy()
                        cont.resume(false)
                    }
                })
        }
    }

    /**
     * Checks a file before the chat upload path takes it. A file that is too large is refused
     * first, then one whose extension is not allowed. Each refusal answers false and raises the
     * matching alert; otherwise the answer is true. The extension is checked with a leading dot,
     * so pdf is looked up as .pdf.
     */
    override fun checkUploadAllowed(chatContent: Conversation, filter: PermissionCallback?) {
        if (ErrorDialogUtil.isSizeExceeded(chatContent.fileSize)) {
            filter?.onResult(false)
            dismissLargeFileAlert.value = ActionAlertType.CONTENT_LENGTH_NOT_ALLOWED
            return
        }
        if (!ErrorDialogUtil.isPathAllowed("." + chatContent.extension)) {
            filter?.onResult(false)
            dismissLargeFileAlert.value = ActionAlertType.CONTENT_TYPE_NOT_ALLOWED
            return
        }
        filter?.onResult(true)
    }

    /**
     * Dispatches in a fixed order: an edited object goes to commitWithBaseObject, and failing
     * that, a pending flow step goes to commitFlowStep. Failing both, a mock target binder is
     * converted here, and anything else goes to commitAction. COMMITTING is posted before
     * dispatch, so each subclass commit has to post the final state itself.
     */
    open fun commit() {
        // Failures post FAILED, and the error goes out through fileErrorEvents.
        fun onCommitFailed(errorCode: Int, message: String?) {
            commitState.value = ActionStatus.FAILED
            fileErrorEvents.value = ActionCommitError(errorCode, message)
        }

        // Subclass cleanup runs before COMMITTED is posted. Payload 228 is then posted on the
        // default EventBus for other subscribers.
        fun onCommitSuccess() {
            onCleanup()
            commitState.value = ActionStatus.COMMITTED
            EventBus.getDefault().post(Payload(228))
        }

        Log.d(TAG, "commit: ")
        // Without both binder ids, commit returns quietly and commitState stays unchanged.
        if (TextUtils.isEmpty(tempBinder.objectId)) {
            Log.w(TAG, "commit: temp binder not ready")
            return
        }
        if (TextUtils.isEmpty(targetBinder?.objectId)) {
            Log.w(TAG, "commit: target binder not ready")
            return
        }
        commitState.value = ActionStatus.COMMITTING
        if (tempBaseObject != null) {
            commitWithBaseObject()
            return
        }
        if (pendingStep != null) {
            commitFlowStep()
            return
        }
        val binder = targetBinder
        if (binder != null && binder.isMock()) {
            Log.d(TAG, "commit: in mock binder")
            MockBinderHelper.convertMockBinder(binder.objectId, object : ResultCallback<Void> {
                override fun onSuccess(response: Void?) {
                    onCommitSuccess()
                }

                override fun onError2(errorCode: Int, message: String?) {
                    onCommitFailed(errorCode, message)
                }
            })
            return
        }
        commitAction()
    }

    /**
     * Called by commit for a new action in a real binder, after COMMITTING is posted.
     */
    abstract fun commitAction()

    /**
     * Called by commit when pendingStep is set and no object is being edited.
     */
    abstract fun commitFlowStep()

    abstract fun initData()

    /**
     * Called by commit whenever tempBaseObject is set, ahead of any flow step.
     */
    abstract fun commitWithBaseObject()


    /**
     * Content interactor built in loadTempBinder; fileService refers to the same object.
     */
    private var contentInteractor: ContentInteractor? = null
    /**
     * Set in loadTempBinder and subscribed to the temp binder with this model as listener.
     * removeAttachment, findNextFileName and getUniqueFileName rely on it, and each does nothing
     * useful while it is null.
     */
    private var fileFolderInteractor: BoardInteractor? = null

    /**
     * Local handle on the temporary binder that receives the uploads. Its objectId stays empty
     * until the binder is joined, and commit, onCleared and the view token all wait on that id.
     */
    val tempBinder: Board = Board()
    /**
     * targetBinder seen as an Entity; loadTempBinder casts it back to Board.
     */
    val destBinder: Entity? get() = targetBinder

    /** The action being created or edited; the subclasses fill it in initActionData. */
    var actionType: ActionCreateType = ActionCreateType(actionData)
    var actionTemplate: Any? = null

    /**
     * A file id in the destination binder, to be attached or copied once loadTempBinder succeeds.
     * It is cleared after that one use.
     */
    var pendingFileId: String? = null

    var cachedStepOrder: Float = 0f
    var cachedFlow: Workflow? = null
    var cachedNextStep: WorkflowStep? = null

    /**
     * Commit progress for the screens: COMMITTING, COMMITTED or FAILED. Load, sync, flow and
     * single-image failures also set FAILED.
     */
    val commitState: MutableLiveData<ActionStatus> = MutableLiveData()
    /** The loading of the action's data (template or copied flow), which the screen follows. */
    val globalEvents: MutableLiveData<ActionLoadState> = MutableLiveData()
    /**
     * The single-file createImageFile sets this to the file, and onFileUploaded then sets it back
     * to null.
     */
    val fileEvents = ActionEvent<FileInfo?>()
    /**
     * Carries the code and message of commit, load, flow and single-image failures, posted right
     * after commitState turns FAILED.
     */
    val fileErrorEvents = ActionEvent<ActionCommitError?>()
    /**
     * Set true once the second addFlowStep has added the step and, where needed, reopened the
     * flow.
     */
    val flowUpdated: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Set true at the end of a successful loadTempBinder, after the interactors and any cached
     * step state are ready.
     */
    val binderLoaded: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Remote items of the action. Items are added by onFileUploaded and by loadTempBinder for a
     * pending file of type 200; removeAttachment does not remove them.
     */
    val attachedFiles: MutableList<FileItem> = ArrayList()

    fun addAttachedFile(file: FileItem) {
        attachedFiles.add(file)
    }

    /**
     * A failure of the single-file createImageFile fails the commit state rather than marking the
     * file; fileInfo is not read.
     */
    private fun onFileError(fileInfo: FileInfo, error: ActionUploadException) {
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
                val steps = mutableListOf<WorkflowStep>()
                steps.addAll(flowInteractor.steps)
                steps.addAll(flowInteractor.milestones.map { it.toStep() })
                Log.d(
                    TAG,
                    "addFlowStep: stepsAfterAdded=${
                        steps.sortedWith(compareBy<WorkflowStep> { it.orderNumber }.thenByDescending { it.createdTime })
                    }, nearestMilestone=$nearestMilestone"
                )
                // Example: a flow with status 20, or a step with no flowId, is first set to status
                // 10 before it counts as updated; any other flow counts as updated at once.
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

    /**
     * Syncs the local board to the server and looks up the resulting user binder by the returned
     * id. It then announces that binder as CREATE_ACTION_OBJ on the EventBus, adopts its boardId
     * and loads the temp binder. A failed sync sets FAILED; a failed lookup is only logged.
     */
    fun syncLocalBoard(board: Board) {
        LocalBoardManager.syncBoard(board.objectId, object : ResultCallback<String> {
            override fun onSuccess(response: String?) {
                Log.d(TAG, "syncLocalBoard: success")
                InteractorFactory.getInstance().createBinderInteractor().queryUserBinders(
                    response!!,
                    object : ResultCallback<UserBinder> {
                        override fun onSuccess(userBinder: UserBinder) {
                            Log.i(TAG, "queryBinder: success==$userBinder")
                            val event = ActionRequest(ActionRequest.ActionKind.CREATE_ACTION_OBJ, board.objectId, userBinder)
                            EventBus.getDefault().post(event)
                            // board.id is set before loadTempBinder, which queries by
                            // tempBinder.id; the order matters when board is tempBinder.
                            board.id = userBinder.boardId
                            loadTempBinder()
                        }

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

    /**
     * Queries the user binder by tempBinder.id and loads it. fileService and fileFolderInteractor
     * are created only on success, so every upload and name lookup waits for this. The content
     * interactor queues uploads on this model and is given the destination binder. The file
     * interactor reports file events back to this model and prefetches the file list. A failed
     * query sets FAILED.
     */
    fun loadTempBinder() {
        InteractorFactory.getInstance().createBinderInteractor().queryUserBinders(
            tempBinder.id,
            object : ResultCallback<UserBinder> {
                override fun onSuccess(userBinder: UserBinder?) {
                    BinderLoader().load(userBinder, object : BinderInteractor.SimpleBinderCallback() {
                        override fun onBinderLoadSuccess(upToDate: Boolean) {
                            Log.d(TAG, "onBinderLoadSuccess: ")
                            tempBinder.id = userBinder!!.boardId
                            contentInteractor = InteractorFactory.getInstance().createPageInteractor()
                            with(contentInteractor!!) {
                                setBoard(tempBinder)
                                setUploadQueue(this@ActionViewModel)
                                init2(destBinder as? Board, MEPClientDelegate.getCustomContentHandler())
                            }
                            fileService = contentInteractor
                            fileFolderInteractor = BinderFileFolderInteractorImpl()
                            with(fileFolderInteractor!!) {
                                subscribeEvents(tempBinder, this@ActionViewModel, null)
                                fetchMember(null, object : ResultCallback<List<FileItem>> {
                                    override fun onSuccess(existingFiles: List<FileItem>?) {}

                                    override fun onError2(errorCode: Int, message: String) {
                                        Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message)
                                    }
                                })
                            }

                            // The pending file is consumed once per load and then cleared. When
                            // actionType.type is 200 it is attached directly; otherwise it is
                            // copied with no callback, so the copy's outcome is not reported.
                            val fileId = pendingFileId
                            if (fileId != null) {
                                val file = FileItem()
                                file.objectId = fileId
                                file.id = destBinder?.objectId ?: ""
                                if (actionType.type == 200) {
                                    addAttachedFile(file)
                                } else {
                                    copyFiles(destBinder?.objectId ?: "", listOf(file), null, tempBinder.objectId, null)
                                }
                            }
                            pendingFileId = null

                            // Restore the step state kept by the flow step screen.
                            if (pendingStep != null) {
                                // FlowStepViewModel.instance may be null, which leaves an order
                                // number of 0 and null cached values.
                                cachedOrderNum = FlowStepViewModel.instance?.stepProgress ?: 0f
                                cachedWorkflow = FlowStepViewModel.instance?.workflow
                                cachedStep = FlowStepViewModel.instance?.currentStep
                                cachedStepIndex = FlowStepViewModel.instance?.cachedStepIndex
                                Log.d(
                                    TAG,
                                    "onBinderLoadSuccess: cachedStepOrder=$cachedOrderNum, cachedFlow=$cachedWorkflow, cachedNextStep=$cachedStep"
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

    /**
     * Loads the binder named by destBinderId and, once it is loaded, copies files from it into
     * srcBinderId; the loader is cleaned up after the copy answers. A failed load or update goes
     * to callback, which may be null.
     */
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
        val sameBinder = TextUtils.equals(destBinderId, srcBinderId)
        binderLoader.load(board, object : BinderInteractor.BinderCallback() {
            override fun onBinderLoadFailed(code: Int, message: String?) {
                callback?.onError2(code, message)
            }

            override fun onBinderLoadSuccess(upToDate: Boolean) {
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
        interactor.subscribeEvents(board, null, null)
        // The files go from board to the binder named srcBinderId, into the folder when one is given.
        val destFolder = folder?.let { FolderItem().apply { objectId = it.objectId; id = it.id } }
        interactor.createBinder(files, srcBinderId, destFolder, fileIds, false, false, null,
            object : ResultCallback<List<FileItem>> {
                override fun onSuccess(response: List<FileItem>?) {
                    callback?.onSuccess(response)
                    // onComplete runs after the callback on both answers, so the loader is cleaned
                    // up either way.
                    onComplete()
                }

                override fun onError2(errorCode: Int, message: String?) {
                    callback?.onError2(errorCode, message)
                    onComplete()
                }
            })
    }

    /**
     * Uploads the file as an image with zero width and height, under its own name. It skips the
     * tracking, limit, size and name steps of the picker path. The result goes to uploadedFiles
     * and fileEvents rather than uploadFileEvents. Nothing happens while fileService is null.
     */
    fun createImageFile(fileInfo: FileInfo) {
        fileService?.createImageFile4(null, null, fileInfo.filePath, fileInfo.name, 0, 0, null, null, false, null,
            object : ResultCallback<FileItem> {
            override fun onSuccess(response: FileItem?) {
                Log.d(TAG, "createImageFile() onCompleted")
                uploadedFiles[fileInfo.uuid] = response!!
                fileEvents.value = fileInfo
                onFileUploaded(response)
            }

            override fun onError2(errorCode: Int, message: String) {
                Log.e(TAG, "createImageFile() onError, errorCode={}, message={}", errorCode, message)
                onFileError(fileInfo, ActionUploadException(errorCode, message))
            }
        })
    }

    /**
     * Creates a workflow from template through the given interactor, and resumes null on failure.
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
        // Nothing is called back while fileFolderInteractor is null. A failed fetch answers null
        // rather than an error.
        fileFolderInteractor?.fetchMember(null, object : ResultCallback<List<FileItem>> {
            override fun onSuccess(existingFiles: List<FileItem>?) {
                callback.onSuccess(MediaUtils.getUniqueNameFromItems(name, existingFiles))
            }

            override fun onError2(errorCode: Int, message: String) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message)
                callback.onSuccess(null)
            }
        })
    }

    /**
     * Unlike generateTempBinderViewToken, this takes any binder id; it resumes null on failure.
     */
    suspend fun generateViewToken(binderId: String): String? = suspendCoroutine { continuation ->
        BinderUtil.generateViewToken(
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
     * These binder-id forms build a Board from the given id and do not read targetBinder. Each one
     * resumes true or false.
     */
    suspend fun inviteAssignees(binderId: String, assigneeIds: List<String>): Boolean =
        suspendCoroutine { continuation ->
            BoardCreator(Board(binderId)).inviteMembers(
                assigneeIds, true, true, true,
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

    /**
     * The given ids go to inviteMembers, so they are invited as users.
     */
    suspend fun inviteTeamMembersAsIndividual(binderId: String, teamIds: List<String>): Boolean =
        suspendCoroutine { continuation ->
            BoardCreator(Board(binderId)).inviteMembers(
                teamIds, true, true, true,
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
            BoardCreator(Board(binderId)).inviteTeams(
                teamIds, true, true, true,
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
     * Deletes by id without reporting a result to the caller; both answers are only logged.
     */
    fun deleteBinder(binderId: String) {
        InteractorFactory.getInstance().createBinderInteractor().deleteBinderById(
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

}
