/*
 * Turns local paths, content URIs, picked images and videos, PDFs, whiteboards and location
 * snapshots into items of a binder folder, using two interactors built in bindData(). Most routes
 * first ask subscribeSubFiles for a name that does not clash with the folder's current items, and
 * only then hand the file to the import interactor. Batch routes set pendingFileCount to the batch
 * size, and each upload result lowers it, hiding the loading view at zero or below. When the
 * ChatController task has a memberStateStream, batch requests go to it as an UploadRequest instead
 * of being uploaded here. EventBus registration happens in bindData() and ends in cleanup(), and
 * picked-file Payload events are handled between the two.
 */
package addfile

import android.net.Uri
import android.text.TextUtils
import app.interactor.AppContext
import app.util.BinderUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.config.BooleanResourceCache
import app.res.R
import com.belrazo.binder.ui.vo.BinderFolderVO
import parcel.ParcelUtils
import app.chat3.ChatController
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.util.FileUtilsCompat
import com.belrazo.util.Log
import common.FileHelper
import app.model2.BinderPage
import app.model2.Board
import app.model2.FileItem
import app.model2.FolderItem
import app.model2.SignatureElement
import app.model2.UserBinder
import app.model.Payload
import app.model.ActionRequest
import app.core.InteractorFactory
import app.file.FileInfo
import app.media2.ErrorDialogUtil
import app.media2.MediaUtils
import app.media2.FileUtil
import app.media2.PostActivityUtil
import app.media2.WhiteboardHelper
import app.interactor.BinderFileFolderInteractorImpl
import app.interactor.BinderInteractor
import app.interactor.ChatLifecycle
import app.interactor.BoardInteractor
import app.interactor.ContentInteractor
import app.interactor.FileImportInteractorImpl
import app.interactor.PageInteractorImpl
import app.interactor.ResultCallback
import java.io.File
import java.io.IOException
import java.util.UUID
import chat.ChatPresenter
import app.chat.MessageInterceptor
import app.image.ImageProcessor.BitmapInfo
import app.image.ImageProcessor.PickedVideo
import app.util.PathUtils
import app.page.BasePresenter
import app.conversation.Conversation
import request.UploadRequest
import app.board.LocalBoardManager

/**
 * Base for presenters that add files to a binder folder. binder must be set before bindData(),
 * and bindData() must run before any upload or cleanup(), or the lateinit fields throw.
 */
abstract class AddFilePresenter<T : AddFileView> : BasePresenter<T, UserBinder>(), upload.PresenterProvider.Uploads {
    /**
     * Created and subscribed to binder in bindData(); here it only lists a folder's items for
     * unique naming, and cleanup() clears its cache.
     */
    protected lateinit var mBinderFileFolderInteractor: BoardInteractor
    /**
     * Import interactor bound to binder in bindData(); it performs the uploads and file creations
     * of this class and is reset in cleanup(). Reading it before bindData() throws, since it is
     * lateinit.
     */
    protected lateinit var mFileImportInteractor: ContentInteractor
    @JvmField
    var pendingFileCount = 0

    /**
     * Board the interactors are bound to. BinderUtils.setBinderFolder writes the target folder
     * onto it before totalSize is read or unreadRefresh fires.
     */
    protected lateinit var binder: Board

    /**
     * Gives the boardId that picked-file events are matched against and that syncLocalBoard syncs,
     * plus the isLocal flag. It is lateinit and not assigned in this class, so reading it unset
     * throws.
     */
    protected lateinit var userBinder: UserBinder

    /**
     * Optional controller. A present memberStateStream turns batch uploads into UploadRequest
     * values, and a present unreadRefresh decides createFolder's result.
     */
    @JvmField
    protected var task: ChatController? = null

    /**
     * Looks up the folder's current items and returns a name for fileName that does not clash with
     * them. A failed listing is reported through onError2, so callers see the error.
     */
    private fun subscribeSubFiles(
        folder: FolderItem?,
        fileName: String,
        callback: ResultCallback<String?>,
    ) {
        // Each upload that uses this lookup waits for the listing callback before anything is
        // sent, so the unique name reflects the folder at that moment.
        mBinderFileFolderInteractor.fetchMember(folder, object : ResultCallback<List<FileItem>?> {
            override fun onSuccess(existingFiles: List<FileItem>?) {
                // The listed items are passed on as received, null included, and the resulting
                // name is forwarded unchanged; callers treat an empty name as a reason to stop.
                val uniqueName = MediaUtils.getUniqueNameFromItems(fileName, existingFiles)
                callback.onSuccess(uniqueName)
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(
                    TAG,
                    "subscribeSubFiles(), errorCode={}, message={}", errorCode, message
                )
                // A listing failure is passed on, so the caller can end that upload and show it.
                callback.onError2(errorCode, message)
            }
        })
    }

    open fun bindData(data: UserBinder?) {
        // Registers this presenter as the current upload provider; cleanup() passes this to clear,
        // undoing the registration.
        upload.PresenterProvider.setCurrent(this)
        mFileImportInteractor = FileImportInteractorImpl().also {
            // binder is read here, so it must already be assigned or the lateinit access throws.
            it.setBoard(binder)
        }
        mBinderFileFolderInteractor = BinderFileFolderInteractorImpl().also {
            // Subscribed to binder, with two null arguments, before any fetchMember call runs.
            it.subscribeEvents(binder, null, null)
        }
        // The isRegistered check keeps a second bindData() from throwing, because EventBus rejects
        // registering a subscriber that is already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Files picked in another binder for this one (action 121: the binder picker that the add-file
     * list opens, then SelectFileFragment) are copied into the folder they were picked for.
     */
    @Subscribe
    fun onFilesPicked(event: Payload) {
        val extras = event.extras
        // Events with another code or without extras are ignored, as are events whose
        // sourceBoardId extra does not equal this binder's boardId.
        if (event.code != 121 || extras == null || extras.getString("sourceBoardId") != userBinder.boardId) {
            return
        }
        // event.target must be the binder the files were picked from; a missing or differently
        // typed target ends the handler quietly.
        val source = event.target as? UserBinder ?: return
        // Entries that are not FileItem are dropped, so a mixed list copies only its FileItem
        // entries; a missing or non-list data ends the handler.
        val files = (event.data as? List<*>)?.filterIsInstance<FileItem>() ?: return
        // The destination folder comes from the parcelable extra; if it is absent, folderVO is
        // null and createBinder receives null as the folder.
        val folderVO = ParcelUtils.unwrap<BinderFolderVO?>(extras.getParcelable("BinderFolderVO"))
        // A fresh Board with only the source's boardId set is what the copier subscribes to.
        val sourceBoard = Board()
        sourceBoard.setBoardId(source.boardId)
        // A separate interactor does the copy so the presenter's own folder interactor stays bound
        // to binder; both callbacks clear its cache once the copy ends.
        val copier = BinderFileFolderInteractorImpl()
        copier.subscribeEvents(sourceBoard, null, null)
        val encryptFile = BooleanResourceCache.getInstance().isEnabled(R.bool.encrypt_file)
        // Unlike the upload routes, no subscribeSubFiles lookup happens first; names come from
        // MediaUtils.getUniqueNames with null as its second argument, and encryption follows the
        // encrypt_file boolean resource.
        copier.createBinder(files, userBinder.boardId, folderVO?.toBinderFolder(),
            MediaUtils.getUniqueNames(files, null), encryptFile, false, null,
            object : ResultCallback<List<FileItem>> {
                override fun onSuccess(result: List<FileItem>) {
                    copier.clearCache()
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e(TAG, "onFilesPicked(), errorCode={}, message={}", errorCode, message)
                    // Copy failures reach the view, while a successful copy shows nothing here.
                    view?.showError(errorCode, message)
                    copier.clearCache()
                }
            })
    }

    /**
     * Loads the source page's elements and, once they arrive, adds their SVG tags to the target
     * page.
     */
    private fun copyElements(source: BinderPage?, target: BinderPage?) {
        val sourceInteractor: BinderInteractor = PageInteractorImpl()
        // The source page gets its own interactor, attached with no listener, only to read its
        // elements.
        sourceInteractor.attachPage(source, null)
        // Copying waits for the read; if it fails, the target page keeps no copied elements and
        // only a log line is written.
        sourceInteractor.retrieveElements(object : ResultCallback<List<SignatureElement>> {
            override fun onSuccess(response: List<SignatureElement>) {
                // The target interactor is created only after the elements arrive, and each
                // element's svgTag is created on it in list order.
                val pageInteractor: BinderInteractor = PageInteractorImpl()
                pageInteractor.attachPage(target, null)
                response.forEach {
                    pageInteractor.createElementWithoutResources(it.svgTag, 0, null, true)
                }
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, message)
            }
        })
    }

    /**
     * Both interactors are created in bindData(), so cleanup() needs bindData() to have run first.
     */
    override fun cleanup() {
        super.cleanup()
        // super.cleanup() runs first, then the provider registration and the EventBus subscription
        // are dropped, so picked-file events stop being delivered before the interactors are
        // cleared and reset.
        upload.PresenterProvider.clear(this)
        EventBus.getDefault().unregister(this)
        // Both interactors are lateinit, so this throws if bindData() never ran.
        mBinderFileFolderInteractor.clearCache()
        mFileImportInteractor.reset()
    }

    private fun uploadFile(path: FolderItem?, info: FileInfo, callback: ResultCallback<FileItem?>?) {
        // One FileInfo of a URI batch: it is validated, given a unique name, then uploaded by URI
        // if present, else by filePath; upload success and failure both lower pendingFileCount and
        // reach callback when one is given.
        Log.d(TAG, "uploadFile(), file={}", info)

        // An empty or invalid file is reported as 404 and counted down as finished.
        if (!FileUtil.isNonEmpty(info)) {
            Log.w(TAG, "uploadFile: invalid path")
            // The count is lowered before the error is shown; with the <= 0 check, a count already
            // pushed below zero still hides the loading view.
            pendingFileCount--
            if (pendingFileCount <= 0) {
                view?.hideLoading()
            }
            view?.showError(404, "invalid file")
            callback?.onError2(404, "invalid file")
            return
        }

        val fileName = info.name
        subscribeSubFiles(path, fileName, object : ResultCallback<String?> {
            override fun onSuccess(newFileName: String?) {
                // An empty name from the lookup ends this file with no upload and no callback.
                if (TextUtils.isEmpty(newFileName)) {
                    return
                }

                // A content URI takes precedence over filePath; when neither is present, nothing
                // is uploaded for this file.
                if (info.uri != null) {
                    mFileImportInteractor.uploadUriFile(
                        null, path, info.uri, newFileName,
                        false, null, object : ResultCallback<FileItem?> {
                            override fun onSuccess(response: FileItem?) {
                                Log.d(TAG, "uploadMXFile onCompleted")
                                pendingFileCount--
                                if (pendingFileCount <= 0) {
                                    view?.hideLoading()
                                }
                                // Loading is hidden before the caller hears of the result, so the
                                // caller sees the batch state already updated.
                                callback?.onSuccess(response)
                            }

                            override fun onError2(errorCode: Int, message: String?) {
                                Log.e(
                                    TAG, "uploadMXFile() onError, errorCode={}, message={}",
                                    errorCode, message
                                )
                                pendingFileCount--
                                if (pendingFileCount <= 0) {
                                    view?.hideLoading()
                                }
                                view?.showError(errorCode, message)
                                callback?.onError2(errorCode, message)
                            }
                        })
                } else if (!TextUtils.isEmpty(info.filePath)) {
                    // Path route for FileInfo values that carry no URI, with the same counting and
                    // reporting as the URI route above.
                    mFileImportInteractor.uploadResourceFile2(
                        null,
                        path,
                        info.filePath,
                        newFileName,
                        false,
                        null,
                        object : ResultCallback<FileItem?> {
                            override fun onSuccess(response: FileItem?) {
                                Log.d(TAG, "uploadMXFile onCompleted")
                                pendingFileCount--
                                if (pendingFileCount <= 0) {
                                    view?.hideLoading()
                                }
                                callback?.onSuccess(response)
                            }

                            override fun onError2(errorCode: Int, message: String?) {
                                Log.e(
                                    TAG, "uploadMXFile() onError, errorCode={}, message={}",
                                    errorCode, message
                                )
                                pendingFileCount--
                                if (pendingFileCount <= 0) {
                                    view?.hideLoading()
                                }
                                view?.showError(errorCode, message)
                                callback?.onError2(errorCode, message)
                            }
                        })
                }
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(
                    TAG, "findNextFileName() onError, errorCode={}, message={}",
                    errorCode, message
                )
                // A failed name lookup still counts this file as finished, so the batch can reach
                // zero and hide the loading view.
                pendingFileCount--
                if (pendingFileCount <= 0) {
                    view?.hideLoading()
                }

                view?.showError(errorCode, message)
            }
        })
    }

    private fun uploadFiles(path: FolderItem?, filePaths: List<String>): Boolean {
        // The extensions are collected only for the log line below; the type check itself receives
        // the raw paths.
        val extensions: MutableList<String?> = ArrayList()
        for (filePath in filePaths) {
            var extension = FileHelper.getFileName(filePath, null)
            extension = PathUtils.getExtension(extension)
            extensions.add(extension)
        }

        if (!ErrorDialogUtil.arePathsAllowed(filePaths)) {
            Log.w(TAG, "uploadFiles(), files type no allowed: {}", extensions)
            // 2050 is the code every file-type rejection in this class sends to the view.
            view?.showError(2050, null)
            return false
        }

        // Paths that FileInfo.fromPath cannot describe are dropped by mapNotNull and add nothing
        // to the total; a refused batch returns false with no upload started.
        if (ErrorDialogUtil.isTotalSizeExceeded(filePaths.mapNotNull { FileInfo.fromPath(it) })) {
            return false
        }

        // Going over this limit only warns; the batch is still uploaded, unlike the hard
        // total-size refusal above.
        if (FileUtil.pathsExceedSizeLimit(filePaths)) {
            view?.showSizeLimitWarning()
        }

        // The count is set before any upload starts because addLocalFile can lower it at once for
        // a missing file. Example: three paths set it to 3, one missing file drops it to 2
        // straight away, and the view hides after the other two uploads report.
        pendingFileCount = filePaths.size
        for (filePath in filePaths) {
            addLocalFile(path, filePath)
        }

        return true
    }

    private fun uploadFilesFromUri(parent: FolderItem?, uriList: List<Uri?>?): Boolean {
        // A null uriList leaves fileInfos null, so the counter keeps its old value and no upload
        // starts even when the checks pass.
        val fileInfos = if (uriList != null) ArrayList<FileInfo>(uriList.size) else null
        val extensions: MutableList<String> = ArrayList()
        if (uriList != null) {
            for (uri in uriList) {
                val info = FileInfo.from(AppContext.getAppContext(), uri)
                if (TextUtils.isEmpty(info.name)) {
                    // A random UUID keeps a nameless URI from reaching the name lookup with an
                    // empty name.
                    info.name = UUID.randomUUID().toString()
                }
                // The absolute path is preferred over the name for the type check; unlike
                // uploadFiles, this list is what the type check receives.
                val mediaType = info.absolutePath ?: info.name
                mediaType?.let {
                    extensions.add(it)
                }
                fileInfos?.add(info)
            }
        }

        if (!ErrorDialogUtil.arePathsAllowed(extensions)) {
            Log.w(TAG, "uploadFilesFromUri(), files type no allowed: {}", extensions)
            view?.showError(2050, null)
            return false
        }

        if (ErrorDialogUtil.isTotalSizeExceeded(fileInfos)) {
            return false
        }

        if (FileUtil.exceedsSizeLimit(fileInfos)) {
            view?.showSizeLimitWarning()
        }

        // Set only after all checks pass, to the number of URIs resolved, before the first upload
        // begins.
        fileInfos?.apply { pendingFileCount = size }

        fileInfos?.forEach {
            uploadFile(parent, it, null)
        }

        return true
    }

    fun createImageFiles(pics: List<BitmapInfo>?, path: FolderItem?) {
        // Each picture goes through createImageFile with its own type, size and name checks; these
        // uploads leave pendingFileCount untouched.
        Log.d(TAG, "createImageFiles()")
        if (pics == null) {
            Log.e(TAG, "Oops! createImageWithGroup(), model is null")
            return
        }
        if (pics.isNotEmpty())
            for (bitmapInfo in pics) {
                createImageFile(bitmapInfo, path)
            }
    }

    fun createVideoFile(info: PickedVideo?, folder: FolderItem?, isDelete: Boolean = false) {
        // A missing video or a missing URI ends the call before any check or lookup.
        if (info == null || info.uri == null) {
            Log.e(TAG, "createVideo(), info is null")
            return
        }

        // The type is judged from filePath, while the upload below sends the URI.
        if (!ErrorDialogUtil.isPathAllowed(info.filePath)) {
            Log.w(TAG, "createVideoFile(), files type no allowed: {}", info.filePath)
            view?.showError(2050, null)
            return
        }

        // A video over the hard size limit is dropped with only a log line; the view shows
        // nothing.
        if (ErrorDialogUtil.isSizeExceeded(info.size)) {
            Log.w(TAG, "createVideoFile: exceed max file size!")
            return
        }

        // The single size is wrapped in an array to reuse the batch limit check; passing it only
        // warns, as in the batch routes.
        if (FileUtil.arrayExceedsSizeLimit(longArrayOf(info.size))) {
            view?.showSizeLimitWarning()
        }

        val fileName = info.fileName
        subscribeSubFiles(folder, fileName, object : ResultCallback<String?> {
            override fun onSuccess(newFileName: String?) {
                if (TextUtils.isEmpty(newFileName)) {
                    return
                }

                // One callback object serves both upload routes, so hiding the loading view and
                // removing the temp file work the same for URI and path uploads.
                val callback: ResultCallback<FileItem?> = object : ResultCallback<FileItem?> {
                    override fun onSuccess(fileItem: FileItem?) {
                        view?.hideLoading()
                        // With isDelete, the cached copy is removed after success and after
                        // failure alike.
                        if (isDelete) {
                            deleteTempFile()
                        }
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        Log.e(
                            TAG, "createVideoFile(), errorCode={}, message={}",
                            errorCode, message
                        )
                        // The view may have been detached by the time the error arrives.
                        view?.hideLoading()
                        view?.showError(errorCode, message)
                        if (isDelete) {
                            deleteTempFile()
                        }
                    }

                    // The file is rebuilt from the cache directory and info.fileName, not from
                    // filePath or the URI; an IOException from forceDelete is printed and
                    // swallowed, so the result handling still finishes.
                    private fun deleteTempFile() {
                        val dir = AppContext.getCacheDirPath()
                        val file = File(dir, info.fileName)
                        try {
                            FileUtilsCompat.forceDelete(file)
                        } catch (e1: IOException) {
                            e1.printStackTrace()
                        }
                    }
                }

                if (info.uri != null) {
                    mFileImportInteractor.uploadUriFile(
                        null, folder, info.uri,
                        newFileName, false, null, callback
                    )
                } else if (!TextUtils.isEmpty(info.path)) {
                    mFileImportInteractor.uploadResourceFile2(
                        null, folder, info.path,
                        newFileName, false, null, callback
                    )
                }
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(
                    TAG, "createVideoFile(), errorCode={}, message={}",
                    errorCode, message
                )
                // A failed name lookup hides loading and shows the error; no temp file is removed
                // on this route.
                view?.hideLoading()
                view?.showError(errorCode, message)
            }
        })
    }

    override fun uploadUris(uriList: List<Uri>?, parent: FolderItem?) {
        // With a memberStateStream, the URIs are handed on unread, together with binder's
        // totalSize; otherwise they are checked and uploaded here, and the Boolean result is
        // dropped.
        if (task?.memberStateStream != null) {
            // The target folder is set on binder before totalSize is read, so the size sent
            // belongs to that folder.
            BinderUtils.setBinderFolder(binder, parent)
            val size = binder.totalSize
            task?.memberStateStream?.onValue(UploadRequest(size, null, uriList))
        } else {
            uploadFilesFromUri(parent, uriList)
        }
    }

    override fun onUploadRequest(ae: Payload) {
        // The casts are unchecked: a non-FolderItem target throws ClassCastException here, and
        // non-String entries in data throw only when a path is read later.
        val callback = ae.target as FolderItem
        val filePaths = ae.data as List<String>
        if (task?.memberStateStream != null) {
            BinderUtils.setBinderFolder(binder, callback)
            val size = binder.totalSize
            // The path list goes in as the second UploadRequest argument, whereas uploadUris
            // passes null there and its URIs third.
            task?.memberStateStream?.onValue(UploadRequest(size, filePaths))
        } else {
            uploadFiles(callback, filePaths)
        }
    }

    /**
     * Open so subclasses can change how single local files are sent; addLocalFile calls it for
     * each batch path, so an override also changes batch uploads.
     */
    open fun uploadFileFromPath(binderFolder: FolderItem?, filePath: String?, fileName: String?) {
        uploadResourceFile(binderFolder, filePath, fileName, null, null)
    }

    fun uploadPdfFile(binderFolder: FolderItem?, filePath: String?, fileName: String?) {
        // On success the result is logged as a scanned PDF; a failure is already shown by
        // uploadResourceFile, so the empty onError2 adds nothing.
        uploadResourceFile(binderFolder,
            filePath,
            fileName,
            null,
            object : ResultCallback<FileItem?> {
                override fun onSuccess(response: FileItem?) {
                    PostActivityUtil.logFileScanned(response, "PDF")
                }

                override fun onError2(errorCode: Int, message: String?) {}
            })
    }

    /**
     * Uploads one local path under a unique version of its display name, optionally tied to a
     * Conversation; upload success, upload failure and a failed lookup each lower
     * pendingFileCount.
     */
    private fun uploadResourceFile(
        folder: FolderItem?,
        path: String?,
        fileName: String?,
        content: Conversation?,
        callback: ResultCallback<FileItem?>?
    ) {
        Log.d(TAG, "uploadResourceFile: content={}", content)

        // The uniqueness lookup starts from this display name, derived from both path and
        // fileName, not from fileName alone.
        val displayName = FileHelper.getFileName(path, fileName)

        subscribeSubFiles(folder, displayName, object : ResultCallback<String?> {
            override fun onSuccess(newFileName: String?) {
                // An empty unique name stops here, before any upload and before the counter
                // changes.
                if (TextUtils.isEmpty(newFileName)) {
                    return
                }

                mFileImportInteractor.uploadResourceFile2(
                    null, folder, path, newFileName, false,
                    content, object : ResultCallback<FileItem?> {
                        override fun onSuccess(response: FileItem?) {
                            Log.d(TAG, "uploadResourceFile onCompleted")
                            pendingFileCount--
                            if (pendingFileCount <= 0) {
                                view?.hideLoading()
                            }
                            if (callback != null) {
                                callback.onSuccess(response)
                            }
                        }

                        override fun onError2(errorCode: Int, message: String?) {
                            Log.e(
                                TAG, "onError(), errorCode={}, message={}", errorCode,
                                message
                            )
                            pendingFileCount--
                            if (pendingFileCount <= 0) {
                                view?.hideLoading()
                            }
                            view?.showError(errorCode, message)
                            if (callback != null) {
                                callback.onError2(errorCode, message)
                            }
                        }
                    })
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(
                    TAG, "onError(), errorCode={}, message={}", errorCode,
                    message
                )
                pendingFileCount--
                if (pendingFileCount <= 0) {
                    view?.hideLoading()
                }
                view?.showError(errorCode, message)
            }
        })
    }

    /**
     * Returns true only when the controller has an unreadRefresh handler. The folder is set on
     * binder before that handler is told to complete.
     */
    fun createFolder(binderFolder: FolderItem?): Boolean {
        var result = false

        if (task?.unreadRefresh != null) {
            BinderUtils.setBinderFolder(binder, binderFolder)
            // Both arguments are null; the folder travels only through binder, set just above.
            task?.unreadRefresh?.onEvent(null, null)
            result = true
        }

        return result
    }

    fun setFileImportListener(listener: ChatPresenter?) {
        // The import interactor is lateinit, so this needs bindData() to have run.
        mFileImportInteractor.setUploadQueue(listener)
    }

    /**
     * Creates a blank whiteboard under a unique name and, when page is given, copies that page's
     * elements onto the new file's first page. Failures are only logged; the view is not told.
     */
    fun createWhiteboardFile(
        folder: FolderItem?,
        width: Int,
        height: Int,
        fileName: String,
        page: BinderPage?
    ) {
        subscribeSubFiles(folder, fileName, object : ResultCallback<String?> {
            override fun onSuccess(newName: String?) {
                mFileImportInteractor.createWhiteboardFile2(
                    folder, width, height, newName,
                    false, null, object : ResultCallback<FileItem?> {
                        override fun onSuccess(response: FileItem?) {
                            page?.let {
                                // Copying starts only after the new file exists, because its first
                                // page is the copy target.
                                copyElements(it, response?.firstPage)
                            }
                        }

                        override fun onError2(errorCode: Int, message: String?) {
                            Log.e(
                                TAG, "createWhiteboardFile, errorCode={}, message={}",
                                errorCode, message
                            )
                        }
                    })
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(
                    TAG, "createWhiteboardFile, errorCode={}, message={}",
                    errorCode, message
                )
            }
        })
    }

    fun syncLocalBoard(folder: FolderItem?, width: Int, height: Int, label: String?) {
        // For a local binder, syncs it to get a board id, queries that binder, then posts a
        // CREATE_WHITEBOARD ActionRequest with folder and label; other binders get a temporary
        // board straight from WhiteboardHelper. width and height are used only on the non-local
        // route.
        if (userBinder.isLocal) {
            LocalBoardManager.syncBoard(userBinder.boardId, object : ResultCallback<String?> {
                override fun onSuccess(response: String?) {
                    Log.i(TAG, "syncLocalBoard: response={}", response)
                    val binderInteractor: ChatLifecycle =
                        InteractorFactory.getInstance().createBinderInteractor()
                    binderInteractor.queryUserBinders(
                        response!!,
                        object : ResultCallback<UserBinder?> {
                            override fun onSuccess(binderInfo: UserBinder?) {
                                Log.i(TAG, "queryBinder: success==$binderInfo")
                                // The request carries this binder's boardId and the queried
                                // binder.
                                val ar =
                                    ActionRequest(ActionRequest.ActionKind.CREATE_WHITEBOARD,
                                        userBinder.boardId,
                                        binderInfo)
                                // setCallback receives the target folder here, not a callback
                                // object.
                                ar.setCallback(folder)
                                ar.label = label
                                EventBus.getDefault().post(ar)
                            }

                            override fun onError2(errorCode: Int, message: String?) {
                                Log.e(
                                    TAG,
                                    "queryBinder: errorCode={}, message={}",
                                    errorCode,
                                    message
                                )
                            }
                        })
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e(
                        TAG,
                        "syncLocalBoard: errorCode={}, message={}",
                        errorCode,
                        message
                    )
                }
            })
        } else {
            WhiteboardHelper.createTempBoard(folder, width, height, label)
        }
    }

    /**
     * Creates a location file from imageInfo under a unique name; width and height are widened to
     * Long for the interactor, and failures are only logged.
     */
    open fun createLocationFile(
        imageInfo: BitmapInfo,
        folder: FolderItem?,
        fileName: String
    ) {
        subscribeSubFiles(folder, fileName, object : ResultCallback<String?> {
            override fun onSuccess(newName: String?) {
                mFileImportInteractor.createLocationFile(
                    null,
                    folder,
                    imageInfo.filePath,
                    newName,
                    imageInfo.width.toLong(),
                    imageInfo.height.toLong(),
                    imageInfo.orientation,
                    imageInfo.tags,
                    false,
                    null,
                    object : ResultCallback<FileItem?> {
                        override fun onSuccess(response: FileItem?) {
                            Log.d(
                                TAG,
                                "createLocationFile onCompleted(),getName {}",
                                response?.name
                            )
                        }

                        override fun onError2(errorCode: Int, message: String?) {
                            Log.e(
                                TAG,
                                "createLocationFile onError(), errorCode={}, message={}",
                                errorCode,
                                message
                            )
                        }
                    })
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(
                    TAG,
                    "createLocationFile onError(), errorCode={}, message={}",
                    errorCode,
                    message
                )
            }
        })
    }

    fun setGeotagListener(listener: MessageInterceptor?) {
        Log.d("Geotagging", "setCustomChatContentListener: ")
        // init2 gets null first and listener second, on the lateinit import interactor, so
        // bindData() must run first.
        mFileImportInteractor.init2(null, listener)
    }

    private fun addLocalFile(binderFolder: FolderItem?, filePath: String) {
        // A missing file counts as finished with no error shown, so a batch with a vanished path
        // still reaches zero; existing files go through the overridable uploadFileFromPath under
        // their own name.
        val file = File(filePath)
        if (!file.exists()) {
            pendingFileCount--
            if (pendingFileCount <= 0) {
                view?.hideLoading()
            }
            return
        }

        uploadFileFromPath(binderFolder, filePath, file.name)
    }

    fun createImageFile(info: BitmapInfo, path: FolderItem?) {
        Log.d(TAG, "createImageFile(), path={}", info.filePath)
        // The type is judged from sourcePath, but size, name and the uploaded file come from
        // filePath, so a converted image is checked as its source kind.
        if (!ErrorDialogUtil.isPathAllowed(info.sourcePath)) {
            Log.w(TAG, "createImageFile(), files type no allowed: {}", info.sourcePath)
            view?.showError(2050, null)
            return
        }
        // An oversized image stops here with nothing logged or shown by this method.
        if (ErrorDialogUtil.isFileSizeExceeded(info.filePath)) {
            return
        }

        val fileName = FileHelper.getFileName(info.filePath, null)
        subscribeSubFiles(path, fileName, object : ResultCallback<String?> {
            override fun onSuccess(newFileName: String?) {
                if (TextUtils.isEmpty(newFileName)) {
                    return
                }

                val originalPath = info.originalPath
                // GIF detection uses originalPath; once isGif is true, originalPath is passed as
                // an extra argument, otherwise null. A true isGif is never cleared here, so a
                // reused BitmapInfo keeps it.
                if (!TextUtils.isEmpty(originalPath)
                    && DialogUtils.isGif(originalPath)
                ) {
                    info.isGif = true
                }

                mFileImportInteractor.createImageFile4(
                    null, path, info.filePath,
                    newFileName, info.width.toLong(), info.height.toLong(),
                    info.orientation, if (info.isGif) info.originalPath else null,
                    false, null,
                    object : ResultCallback<FileItem?> {
                        override fun onSuccess(response: FileItem?) {
                            Log.d(TAG, "createImageFile() onCompleted")
                        }

                        override fun onError2(errorCode: Int, message: String?) {
                            Log.e(
                                TAG,
                                "createImageFile() onError, errorCode={}, message={}",
                                errorCode,
                                message
                            )
                            // Upload failures reach the view, but nothing here hides a loading
                            // view or changes pendingFileCount.
                            view?.showError(errorCode, message)
                        }
                    })
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(
                    TAG,
                    "findNextFileName() onError, errorCode={}, message={}", errorCode, message
                )
                // The view may be gone when the lookup fails.
                view?.showError(errorCode, message)
            }
        })
    }

    companion object {
        private const val TAG = "AddFilePresenter"
    }
}
