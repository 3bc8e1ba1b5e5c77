/*
 * Logs whether a binder deletion succeeded or failed, under the workflow library interactor's log
 * tag, and reports nothing further.
 */
package app.interactor

import com.belrazo.util.Log

class DeleteBinderCallback : ResultCallback<Void> {
    override fun onSuccess(response: Void?) {
        Log.d(TAG, "deleteBinder: success")
    }

    override fun onError2(errorCode: Int, message: String?) {
        Log.d(TAG, "deleteBinder: errorCode=${errorCode}, message=$message")
    }

    companion object {
        const val TAG = "WorkflowLibraryInteractor"
    }
}
