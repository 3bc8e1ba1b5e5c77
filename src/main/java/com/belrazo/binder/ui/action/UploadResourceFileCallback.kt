/*
 * Sends a resource file upload result to the view model, the same way the MX callback does. The
 * view model gets the original FileInfo and the caller's callback, together with either the
 * uploaded item or the error.
 */
package com.belrazo.binder.ui.action

import app.interactor.ResultCallback
import app.model2.FileItem
import com.belrazo.util.Log
import app.file.FileInfo

/**
 * This class is to handle the upload result
 */
internal class UploadResourceFileCallback(private val viewModel: ActionViewModel<*>, private val fileInfo: FileInfo, private val callback: ResultCallback<FileItem>) : ResultCallback<FileItem> {

    override fun onSuccess(response: FileItem) {
        Log.d(TAG, "uploadResourceFile onCompleted")
        // The success path is shared with the other upload callbacks, so uploaded items are
        // handled in one place in the view model.
        viewModel.handleFileUploadSuccess(fileInfo, response, callback)
    }

    override fun onError2(errorCode: Int, message: String) {
        Log.e(TAG, "uploadResourceFile() onError, errorCode={}, message={}", errorCode, message)
        // The failure is wrapped as ActionUploadException, so the view model receives one error
        // type for every upload path it manages.
        viewModel.handleFileUploadFailure(fileInfo, ActionUploadException(errorCode, message), callback)
    }

    private companion object {
        private const val TAG = "ActionViewModel"
    }
}
