/*
 * Upload callback that only writes to the log. Neither success nor failure is passed on to
 * anything else.
 */
package com.belrazo.binder.ui.action

import app.interactor.ResultCallback
import app.model2.FileItem
import com.belrazo.util.Log

/**
 * This class is to handle the upload result
 */
internal class UploadFileCallback : ResultCallback<FileItem?> {
    override fun onSuccess(response: FileItem?) {
        Log.d(TAG, "uploadFile: success")
    }

    /**
     * The error is logged and then dropped; it is not turned into an exception.
     */
    override fun onError2(errorCode: Int, message: String) {
        Log.e(TAG, "uploadFile: errorCode=$errorCode, message=$message")
    }

    /**
     * The tag matches the view model's, so these lines appear under its name.
     */
    private companion object {
        private const val TAG = "ActionViewModel"
    }
}
