package app.attachment

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import app.binder2.MepCoreManager
import chat.PermissionCallback as ChatFilter
import chat.ChatPresenter
import app.conversation.Conversation
import app.core.InteractorFactory
import app.interactor.BoardFlowApi
import app.interactor.BoardInteractor
import app.interactor.BoardService
import app.interactor.ChatLifecycle
import app.interactor.ContentInteractor
import app.interactor.MyProfileInteractorImpl
import app.interactor.ResultCallback
import app.interactor.TodoListInteractor
import app.media2.ErrorDialogUtil
import app.media2.MediaUtils
import app.media2.PhoneFormatter
import app.model2.Board
import app.model2.BoardCollaborator
import app.model2.FileItem
import app.model2.FolderItem
import app.model2.Todo
import app.model2.UserBinder
import app.interactor.BaseInteractor as BoardTodoInfo
import app.file.FileInfo
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.util.Log
import protocol.ApiResponse

class SrCreatePresenter : ComposeView, ChatPresenter {

    lateinit var view: AttachmentView
    lateinit var userBinderInteractor: ChatLifecycle
    lateinit var binderTodoInteractor: TodoListInteractor
    lateinit var todoProfileInteractor: BoardService
    lateinit var fileFolderInteractor: BoardInteractor
    lateinit var binderInteractor: BoardFlowApi
    lateinit var fileImportInteractor: ContentInteractor

    /**
     * Set from the temporary binder in submitFeedback; importFiles and submitTodo read its id, so
     * they depend on that callback having run first.
     */
    private var userBinder: UserBinder? = null
    private var todo: Todo? = null
    private var channelId: Long = 0

    /**
     * Copy of the caller's list, cleared and refilled on each submitFeedback call.
     */
    val files: MutableList<FileInfo> = mutableListOf()
    /**
     * Collects only files whose upload succeeded; submitTodo passes this list to removeItems.
     */
    private val uploadedFiles: MutableList<FileItem> = mutableListOf()

    /**
     * Number of started uploads that have not yet reported back; importFiles sets it to the list
     * size before starting any upload, so no early callback can drop it to zero while other
     * uploads are still pending.
     */
    private var pendingUploads: Int = 0
    /**
     * Bound to the main looper, so the delayed retries in createBinderForTodo run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * A null view throws here through the !! operator rather than failing later.
     */
    override fun attachView(view: AttachmentView?) {
        this.view = view!!
    }

    override fun onStart() {

    }

    override fun release() {
        // Clears pending delayed retries first, so createBinderForTodo cannot run again after the
        // presenter has been released.
        handler.removeCallbacksAndMessages(null)
        userBinderInteractor.release()
        binderTodoInteractor.cleanup()
        todoProfileInteractor.release()
        fileFolderInteractor.clearCache()
        binderInteractor.release()
        fileImportInteractor.reset()
    }

    /**
     * Must run before submitFeedback or release, because any lateinit interactor read before
     * assignment throws UninitializedPropertyAccessException.
     */
    override fun initInteractors(`object`: Void?) {
        userBinderInteractor = InteractorFactory.getInstance().createBinderInteractor()
        binderTodoInteractor = InteractorFactory.getInstance().createFileInteractor()
        todoProfileInteractor = InteractorFactory.getInstance().createSyncInteractor()
        fileFolderInteractor = InteractorFactory.getInstance().createMeetingInteractor()
        binderInteractor = InteractorFactory.getInstance().createRoomInteractor()
        fileImportInteractor = InteractorFactory.getInstance().createPageInteractor()
    }

    override fun submitFeedback(
        topic: String,
        name: String,
        email: String,
        description: String,
        mFiles: MutableList<FileInfo>,
        channelId: Long,
    ) {
        // Stored because submitTodo later needs the channel id outside this call's scope.
        this.channelId = channelId
        files.clear()
        uploadedFiles.clear()
        files.addAll(mFiles)

        // load the user's binder, then create the todo in it once the binder is ready
        loadUserBinder(object : ResultCallback<UserBinder?> {
            override fun onSuccess(binder: UserBinder?) {
                this@SrCreatePresenter.userBinder = binder
                binderInteractor.release()
                // Registered before loadMeetResult is called below, so no listener callback can
                // arrive before the listener exists.
                binderInteractor.addFlowChangeListener(object : BoardFlowApi.FlowChangeListener {
                    override fun onRequestFailed(errorCode: Int, message: String?) {
                        // Passes true only when the error code is 3000; every other code gives
                        // false.
                        view.showNetworkError(errorCode == 3000)
                    }

                    override fun onOnlineChanged(upToDate: Boolean) {
                        val profile = MyProfileInteractorImpl.getInstance().currentUser
                        val builder = StringBuffer()
                        builder.append("Client Name: $name").append("\n")
                        if (TextUtils.isEmpty(profile.uniqueId).not()) {
                            builder.append("User ID: ${profile.uniqueId}").append("\n")
                        }
                        builder.append("Email: $email").append("\n")
                        // Falls back to displayPhoneNumber when phoneNumber is empty; if both are
                        // empty, no phone line is written.
                        var phoneNumber = profile.phoneNumber
                        if (TextUtils.isEmpty(phoneNumber)) {
                            phoneNumber = profile.displayPhoneNumber
                        }
                        if (TextUtils.isEmpty(phoneNumber).not()) {
                            builder.append("Phone: ${PhoneFormatter.formatPhoneNumber(phoneNumber)}")
                                .append("\n")
                        }
                        builder.append("\n").append(description)
                        val board = Board(binder?.id)
                        // create the todo in the user's binder
                        binderTodoInteractor.init(board, null)
                        // Runs each time onOnlineChanged is delivered. It passes the topic as the
                        // title and the assembled text as the body.
                        binderTodoInteractor.createTodo(topic,
                            builder.toString(),
                            null,
                            0,
                            0,
                            object : ResultCallback<Todo?> {
                                override fun onSuccess(todo: Todo?) {
                                    this@SrCreatePresenter.todo = todo
                                    // With no attachments, the upload stage is skipped and the
                                    // flow goes straight to createBinderForTodo.
                                    if (mFiles.isEmpty()) {
                                        // no files to upload
                                        createBinderForTodo(binder?.id, todo, channelId)
                                    } else {
                                        // upload the attached files first
                                        fileFolderInteractor.subscribeEvents(board, null, null)
                                        importFiles(null, files)
                                    }
                                }

                                override fun onError2(errorCode: Int, errorMessage: String?) {
                                    view.showNetworkError(errorCode == 3000)
                                }
                            })
                    }

                    override fun onPaused() {

                    }

                    override fun onCollaboratorUpdated(member: BoardCollaborator?, timestamp: Long) {

                    }

                    override fun onCancelled() {

                    }

                    override fun onFlowChanged(status: BoardFlowApi.FlowHolder?) {

                    }

                    override fun onError(errorCode: Int, errorMessage: String?) {

                    }

                    override fun onFailure(code: Int, message: String?) {

                    }

                    override fun onStarted() {

                    }

                    override fun onCompleted() {

                    }

                    override fun onSynced() {

                    }

                    override fun onCollaboratorsAdded(members: List<BoardCollaborator>?) {

                    }

                    override fun onCountChanged(count: Int) {

                    }

                    override fun onLoadStarted() {

                    }

                    override fun onRefreshed() {

                    }

                    override fun onCollaboratorsUpdated(members: List<BoardCollaborator>?) {

                    }

                    override fun onCollaboratorsRemoved(members: List<BoardCollaborator>?) {

                    }
                })
                if (binder != null) {
                    binderInteractor.loadMeetResult(binder.id, null)
                }
            }

            override fun onError2(errorCode: Int, message: String?) {
                view.showNetworkError(errorCode == 3000)
            }
        })

    }

    /**
     * Reports false and closes the view for invalid content, and reports false and shows the
     * content for unsupported content. The callback gets true only when both checks pass.
     */
    override fun checkUploadAllowed(chatConversation: Conversation?, callback: ChatFilter?) {
        if (!DialogUtils.isValidChatContent(chatConversation)) {
            callback?.onResult(false)
            view.finishView()
        } else if (!DialogUtils.isSupportedChatContent(chatConversation)) {
            callback?.onResult(false)
            view.showContent()
        } else {
            callback?.onResult(true)
        }
    }

    private fun importFiles(parent: FolderItem?, fileInfoList: List<FileInfo>) {
        val ids = fileInfoList.map {
            it.extension
        }
        // A single disallowed extension rejects the whole batch with error 2050 before any upload
        // begins.
        if (!ErrorDialogUtil.isAllowedExtensions(ids)) {
            view.showError(2050, null)
            return
        } else if (ErrorDialogUtil.isEmptyList(fileInfoList)) {
            view.hideProgress()
            return
        } else {
            fileImportInteractor.setBoard(Board(userBinder?.id))
            fileImportInteractor.setUploadQueue(this)
            pendingUploads = fileInfoList.size
            for (`object` in fileInfoList) {
                uploadFile(parent, `object`, null)
            }
        }
    }

    private fun submitTodo() {
        todoProfileInteractor.openBoard(todo, null)
        todoProfileInteractor.removeItems(uploadedFiles as List<app.model2.Entity>, object : ResultCallback<Void?> {
            override fun onSuccess(response: Void?) {
                createBinderForTodo(userBinder?.id, todo, channelId)
            }

            override fun onError2(errorCode: Int, errorMessage: String?) {
                view.showNetworkError(errorCode == 3000)
            }

        })
    }

    /**
     * Uses a fresh binder interactor from the factory instead of userBinderInteractor.
     */
    private fun loadUserBinder(callback: ResultCallback<UserBinder?>) {
        val interactor = InteractorFactory.getInstance().createBinderInteractor()
        interactor.createTempBoard(callback)
    }

    /**
     * Every path through the callback decrements pendingUploads, whether the file is skipped,
     * uploaded or fails. For example, with three files where one is skipped, one succeeds and one
     * fails, the count goes 3 to 2 to 1 to 0, and submitTodo runs once with one uploaded item.
     */
    private fun uploadFile(
        parent: FolderItem?,
        fileInfo: FileInfo,
        callback: ResultCallback<FileItem>?,
    ) {
        val fileName = fileInfo.name
        checkFileExists(parent, fileName, object : ResultCallback<String?> {
            override fun onSuccess(uniqueName: String?) {
                // An empty or null unique name means the file is skipped. checkFileExists also
                // delivers a failed folder lookup as null, so that case lands here too.
                if (TextUtils.isEmpty(uniqueName)) {
                    pendingUploads--
                    if (pendingUploads <= 0) {
                        submitTodo()
                    }
                    return
                }
                // Adds the item before the countdown check, so submitTodo sees this upload's item
                // in uploadedFiles.
                val cb = object : ResultCallback<FileItem> {
                    override fun onSuccess(fileItem: FileItem) {
                        uploadedFiles.add(fileItem)
                        Log.d(TAG, "uploadResourceFile onCompleted")
                        pendingUploads--
                        if (pendingUploads <= 0) {
                            submitTodo()
                        }
                        callback?.onSuccess(fileItem)
                    }

                    override fun onError2(errorCode: Int, errorMessage: String) {
                        Log.e(
                            TAG,
                            "onError(), errorCode={}, message={}",
                            errorCode,
                            errorMessage
                        )
                        // A failed upload still counts down, so one error cannot stop submitTodo
                        // from running for the remaining files.
                        pendingUploads--
                        if (pendingUploads <= 0) {
                            submitTodo()
                        }
                        view.showError(errorCode, errorMessage)
                        callback?.onError2(
                            errorCode,
                            errorMessage
                        )
                    }
                }
                // A content URI takes precedence over a file path when both are present.
                if (fileInfo.uri != null) {
                    fileImportInteractor.uploadUriFile(
                        null,
                        parent,
                        fileInfo.uri,
                        uniqueName,
                        false,
                        null,
                        cb
                    )
                } else if (TextUtils.isEmpty(fileInfo.filePath).not()) {
                    fileImportInteractor.uploadResourceFile2(
                        null,
                        parent,
                        fileInfo.filePath,
                        uniqueName,
                        false,
                        null,
                        cb
                    )
                }
            }

            // Unlike the other paths, reaching zero here shows the progress and empty states
            // instead of calling submitTodo.
            override fun onError2(errorCode: Int, errorMessage: String) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage)
                pendingUploads--
                if (pendingUploads <= 0) {
                    view.showProgress()
                    view.showEmpty()
                }
                view.showError(errorCode, errorMessage)
            }
        })
    }

    /**
     * Lists the parent folder's items and lets MediaUtils derive a name for fileName that does not
     * clash with them.
     */
    private fun checkFileExists(
        parent: FolderItem?,
        fileName: String,
        callback: ResultCallback<String?>,
    ) {
        fileFolderInteractor.fetchMember(parent, object : ResultCallback<List<FileItem?>?> {
            override fun onSuccess(fileItems: List<FileItem?>?) {
                callback.onSuccess(MediaUtils.getUniqueNameFromItems(fileName, fileItems))
            }

            override fun onError2(errorCode: Int, message: String) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message)
                // Failures are turned into a successful null result, so the caller treats them the
                // same as a skipped file.
                callback.onSuccess(null)
            }
        })
    }

    companion object {

        private const val TAG = "SRCreatePresenter"
    }

    private fun createBinderForTodo(tempBinder: String?, todo: Todo?, channelId: Long) {
        if (todo != null) {
            if (todo.sequence > 0) {
                MepCoreManager.getInstance().chatManager.leaveMessage(
                    tempBinder,
                    todo.sequence,
                    channelId,
                    object : ResultCallback<ApiResponse> {
                        override fun onSuccess(response: ApiResponse) {
                            val data = response.data
                            val boardId = data?.getString("board_id")?:""
                            val todoSequence = data?.getInt("todo_sequence").toString()
                            view.showData(BoardTodoInfo(boardId, todoSequence))
                        }

                        override fun onError2(errorCode: Int, errorMessage: String?) {
                            view.showNetworkError(errorCode == 3000)
                        }
                    })
            } else {
                // the todo has no sequence yet, try again in a second
                this.handler.postDelayed({
                    createBinderForTodo(tempBinder, todo, channelId)
                }, 1000)
            }
        }
    }
}
