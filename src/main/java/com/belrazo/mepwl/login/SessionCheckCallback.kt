package com.belrazo.mepwl.login

import app.interactor.ResultCallback
import task.TaskRunner

/**
 * @class SessionCheckCallback
 *
 * Reports an error to [callback] when the check does not succeed.
 *
 * @constructor
 */
class SessionCheckCallback(
    private val callback: ResultCallback<Void>
) : TaskRunner.TaskCallback {

    override fun onStart() {
    }

    /**
     * Only a failed check is reported, with the fixed code 3000. Success, start and cancel send
     * nothing to the callback.
     */
    override fun onComplete(success: Boolean) {
        if (!success) {
            callback.onError2(3000, "")
        }
    }

    override fun onCancel() {
    }
}
