/*
 * Handles a video upload result by updating the view model directly. Both outcomes first set
 * creatingFlag to DISMISS_LARGE_FILE_ALERT. On success the uploaded item is stored under the
 * file's uuid, fileUploadedEvent fires and onFileUploaded is called. On failure the error goes to
 * notifyUploadError.
 */
package com.belrazo.binder.ui.action

import app.interactor.ResultCallback
import app.model2.FileItem
import com.belrazo.util.Log
import app.file.FileInfo

/**
 * This class is to handle the upload result
 */
internal class UploadVideoCallback(private val viewModel: ActionViewModel<*>, private val fileInfo: FileInfo) : ResultCallback<FileItem?> {

    override fun onSuccess(response: FileItem?) {
        // Set first, so the large-file alert is dismissed whatever happens next.
        viewModel.creatingFlag.setValue(UploadRestrictionType.DISMISS_LARGE_FILE_ALERT)
        // Stored before the event fires, so observers of fileUploadedEvent can find the item by
        // uuid; the !! requires a non-null response.
        viewModel.uploadedFiles.put(fileInfo.uuid, response!!)
        // handle the success upload
        viewModel.fileUploadedEvent.setValue(fileInfo)
        viewModel.onFileUploaded(response)
    }

    override fun onError2(errorCode: Int, message: String) {
        Log.e(TAG, "uploadVideo(), errorCode=$errorCode, message=$message")
        // Failures are reported as ActionErrorInfo, not as the ActionUploadException the other
        // upload callbacks build.
        viewModel.creatingFlag.setValue(UploadRestrictionType.DISMISS_LARGE_FILE_ALERT)
        // handle the fail upload
        viewModel.notifyUploadError(fileInfo, ActionErrorInfo(errorCode, message))
    }

    private companion object {
        private const val TAG = "ActionViewModel"
    }
}
