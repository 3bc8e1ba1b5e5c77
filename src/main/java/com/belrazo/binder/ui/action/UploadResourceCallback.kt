/*
 * Bridges a ResultCallback into a suspended coroutine. Success resumes the continuation with true,
 * while an error is logged and resumes it with false, so the waiting code gets a boolean instead
 * of an exception.
 */
package com.belrazo.binder.ui.action

import app.interactor.ResultCallback
import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class UploadResourceCallback(
    private val continuation: Continuation<Boolean>
) : ResultCallback<Void> {
    override fun onSuccess(value: Void?) {
        Log.d("TransactionViewModel", "uploadResource: success")
        continuation.resume(true)
    }

    override fun onError2(errorCode: Int, message: String?) {
        Log.d("TransactionViewModel", "uploadResource: errorCode=$errorCode, message=$message")
        continuation.resume(false)
    }
}
