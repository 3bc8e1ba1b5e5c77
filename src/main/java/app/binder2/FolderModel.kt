package app.binder2

import android.text.TextUtils
import app.interactor.BoardInteractor
import app.interactor.ResultCallback
import app.model2.Board
import app.model2.BinderPage
import app.model2.Entity
import app.model2.FileItem
import app.model2.FolderItem
import app.network.SdkClient
import app.workflow.ServiceLocator
import com.belrazo.util.Log
import java.util.UUID
import protocol.ApiResponse
import protocol.Request

/**
 * Tracks the files of one binder, or of one folder in it, through a single server subscription and
 * reports changes to listener.
 */
open class FolderModel(private val binder: Board, private val listener: BoardInteractor.BoardListener?) {

    /*
     * The request ID of the file subscription
     */
    private var requestId: String? = null

    /*
     * The files which are loaded and listened to by this model
     */
    private val filesById = mutableMapOf<String, FileItem>()

    protected fun getRequestId() = requestId

    protected fun setRequestId(requestId: String?) {
        this.requestId = requestId
    }

    fun getBinder() = binder

    open fun shouldAccept(entity: Entity) = true

    open fun reset() {
        cancelSubscription()
        filesById.clear()
    }

    open fun loadFiles(parent: FolderItem?, callback: ResultCallback<List<Entity>>?) {
        // Drops the previous subscription and files first, so updates for an old parent can't mix
        // into the new list.
        cancelSubscription()

        filesById.clear()

        // Send the Request to subscribe the files in a binder or a folder
        val req = Request("RETRIEVE_LIST").apply {
            // Stores the new ID in requestId, the key used by registerListener below and by
            // cancelSubscription.
            this.setRequestId(UUID.randomUUID().toString().also {
                this@FolderModel.requestId = it
            })
            if (parent != null) {
                setItemId(parent.id)
            }
            setObjectId(binder.getObjectId())
            setSubscribe(true)
            put("property", "files")
        }
        Log.i(TAG, "subscribeFiles(), req=$req")

        // Register sdk response listener
        ServiceLocator.getSdkClient().registerListener(requestId!!, object : SdkClient.FailureCallback {

            // Incremental changes pushed on the subscription after the initial response.
            override fun onError(response: ApiResponse, requestId: String) {
                handleFilesUpdate(response)
            }

            override fun onFailure(response: ApiResponse, requestId: String) {
                handleFilesResponse(response, callback)
            }
        })

        // Send binder subscribing request
        ServiceLocator.getSdkClient().cancelRequest(req)
    }

    open fun loadSubfolders(parent: FolderItem?, callback: ResultCallback<List<BinderPage>>?) {
        TODO("Not supported")
    }

    /**
     * Unsubscribe the files in a binder or a folder
     */
    protected fun cancelSubscription() {
        // Stop to listen the file changes from API server
        if (!TextUtils.isEmpty(requestId)) {
            ServiceLocator.getSdkClient().unregisterListener(requestId!!)
            // Clearing requestId makes a second call a no-op.
            requestId = null
        }
    }

    /**
     * Handle the file status updates. These files are sent from API server
     *
     * @param response The JSON object which contains the updated files
     */
    private fun handleFilesUpdate(response: ApiResponse?) {
        if (null == response) {
            Log.w(TAG, "handleFilesUpdate(), no response content!")
            return
        }
        Log.d(TAG, "handleFilesUpdate(),  response = {}", response)

        // Check if it is a valid response
        if (response.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
            // Unsuccessful updates are dropped without notifying anyone.
            return
        }

        // Create or update the files which are created or requested
        var files_created: ArrayList<FileItem>? = null
        var files_updated: ArrayList<FileItem>? = null
        var files_deleted: ArrayList<FileItem>? = null
        val data = response.getData()
        if (data != null) {
            val objList = data.getList("files")

            objList?.forEach {
                val fileId = it.getString("id")
                val operation = it.getString("operation")

                if ("ADD" == operation) {
                    // Create the file
                    val file = filesById.getOrPut(fileId) { FileItem().apply {
                        setId(fileId)
                        setObjectId(binder.getObjectId())
                    } }
                    if (files_created == null)
                        files_created = ArrayList()
                    if (shouldAccept(file))
                        files_created!!.add(file)
                } else if ("UPDATE" == operation) {
                    // Check if we already have one
                    val file = filesById[fileId]
                    // UPDATE for an id not loaded is ignored. The file is queued before its status
                    // changes, which still apply to the same object before listeners are notified.
                    if (null != file) {
                        if (files_updated == null)
                            files_updated = ArrayList()
                        if (shouldAccept(file))
                            files_updated!!.add(file)

                        // Check if the event exists
                        val event = it.getObject("event")
                        if (event != null) {
                            // Update the file
                            val eventName = event.getString("name")
                            if ("FILE_UPLOAD" == eventName) {
                                val uploadStatus = event.getString("upload_status")
                                if ("UPLOADING" == uploadStatus) {
                                    // Progress arrives as a double and is stored as a float. DONE
                                    // forces 100.
                                    val percent = event.getDouble("progress").toFloat()
                                    file.setStatus(10)
                                    file.setProgress(percent)
                                } else if ("DONE" == uploadStatus) {
                                    file.setStatus(30)
                                    file.setProgress(100f)
                                } else if ("ERROR" == uploadStatus) {
                                    file.setStatus(40)
                                } else if ("CONVERT_INVALID_PASSWORD" == uploadStatus) {
                                    file.setStatus(80)
                                }
                            } else if ("FILE_CONVERT_STATUS_CHANGED" == eventName) {
                                // The convert status value is stored as given.
                                val status = event.getInt("file_convert_status")
                                file.setStatus(status)
                            }
                        }

                    }
                } else if ("DELETE" == operation) {
                    // Delete the file
                    val file = filesById.remove(fileId)
                    // Only ids that were cached are reported as deleted.
                    if (null != file) {
                        if (files_deleted == null)
                            files_deleted = ArrayList()
                        if (shouldAccept(file))
                            files_deleted!!.add(file)
                    }
                } else if ("PAGE_CREATE" == operation || "PAGE_UPDATE" == operation) {
                    // Page operations are ignored
                } else if ("PAGE_DELETE" == operation) {
                    // Page operations are ignored
                }
            }

            // Check if any re-order is required
            if (data.getBoolean("file_order_update")) {
                // A file order change is signalled through onMemberChanged(null), and a page order
                // change requests a full refresh.
                listener?.onMemberChanged(null)
            }
            if (data.getBoolean("page_order_update")) {
                listener?.onRefresh()
            }
        }

        // Notify the listener if any update has been done
        if (files_created != null && !files_created!!.isEmpty()) {
            // Each kind gets at most one call, only when its list is non-empty, in created,
            // updated, deleted order.
            listener?.onFilesAdded(files_created)
        }
        if (files_updated != null && !files_updated!!.isEmpty()) {
            listener?.onFilesUpdated(files_updated)
        }
        if (files_deleted != null && !files_deleted!!.isEmpty()) {
            listener?.onFilesRemoved(files_deleted)
        }
    }

    /**
     * Handle initial loading of files when the binder is opened.
     *
     * @param response The response which contains the IDs of the files
     * @param callback Which callback to be invoked when the response is got
     */
    private fun handleFilesResponse(response: ApiResponse?,
                                    callback: ResultCallback<List<Entity>>?) {
        if (null == response) {
            Log.w(TAG, "handleFilesResponse(), no response content!")
            // A null response returns without calling the callback.
            return
        }

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            // Get the IDs of the files
            val data = response.getStringArray("data")
            // The response carries only file IDs. Each unknown ID gets a bare FileItem holding its
            // id and the binder's object ID.
            if (data != null) {
                for (fileId in data) {
                    // Existing items are kept, so an ID keeps the same object across reloads.
                    if (filesById[fileId] == null) {
                        val item = FileItem().apply {
                            setId(fileId)
                            setObjectId(binder.getObjectId())
                        }
                        filesById[fileId] = item
                    }
                }
                // Returns every cached file, not just this response's, and shouldAccept is not
                // applied.
                callback?.onSuccess(filesById.values.toList())
            } else {
                // No data still counts as success, with an empty list.
                callback?.onSuccess(emptyList())
            }

        } else {
            callback?.onError2(response.getErrorCode(), response.getErrorMessage())
        }
    }

    companion object {

        /*
         * The tag used to log
         */
        private const val TAG = "FolderModel"
    }
}
