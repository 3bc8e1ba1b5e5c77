/*
 * Finishes a workflow update. On success it runs the optional callback and then destroys the
 * interactor. On failure it destroys the interactor first, then sets the commit state to FAILED
 * and posts an ActionCommitError to fileErrorEvents.
 */
package com.belrazo.binder.ui.action

import app.interactor.BinderWorkflowInteractor
import app.interactor.ResultCallback
import com.belrazo.util.Log

/**
 * A callback to receive the workflow updating response.
 */
internal class WorkflowUpdateCallback(private val callback: (() -> Unit)?, private val workflow: BinderWorkflowInteractor, private val viewModel: ActionViewModel<*>) : ResultCallback<Void?> {
    override fun onSuccess(response: Void?) {
        callback?.invoke()
        // The interactor is destroyed after the callback, so the callback runs while the
        // interactor still exists.
        workflow?.destroy()
    }

    override fun onError2(errorCode: Int, message: String) {
        workflow?.destroy()
        Log.e(TAG, "updateWorkflowOutgoing: errorCode=$errorCode, message=$message")
        // dispatch error
        viewModel?.apply {
            // The state is set to FAILED before the error is posted; the code and message go into
            // ActionCommitError unchanged.
            commitState.value = ActionStatus.FAILED
            fileErrorEvents.value = ActionCommitError(errorCode, message)
        }
    }

    private companion object {
        private const val TAG = "ActionViewModel"
    }
}
