/*
 * Passes one file's upload result to the view model. On success the uploaded item is handed to
 * handleFileUploadSuccess, and on failure the error goes to handleFileUploadFailure. In both cases
 * the view model also gets the original FileInfo and the caller's callback.
 */
package com.belrazo.binder.ui.action

import app.interactor.ResultCallback
import app.model2.FileItem
import com.belrazo.util.Log
import app.file.FileInfo

/**
 * This class is to handle the upload result
 */
internal class UploadMxFileCallback(private val viewModel: ActionViewModel<*>, private val fileInfo: FileInfo, private val callback: ResultCallback<FileItem>) : ResultCallback<FileItem> {

    override fun onSuccess(response: FileItem) {
        Log.d(TAG, "uploadResourceFile onCompleted")
        // The caller's callback goes to the view model, so the view model decides when that
        // callback hears of the result.
        viewModel.handleFileUploadSuccess(fileInfo, response, callback)
    }

    override fun onError2(errorCode: Int, message: String) {
        Log.e(TAG, "uploadMXFile() onError, errorCode=$errorCode, message=$message")
        // The code and message are wrapped in an ActionUploadException before they are passed on.
        viewModel.handleFileUploadFailure(fileInfo, ActionUploadException(errorCode, message), callback)
    }

    private companion object {
        private const val TAG = "ActionViewModel"
    }
}
