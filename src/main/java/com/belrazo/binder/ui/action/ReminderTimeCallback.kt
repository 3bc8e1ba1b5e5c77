/*
 * Result callback for setting a reminder time. Success runs onDone. Failure logs the error, marks
 * the view model's commit state FAILED, and posts an ActionCommitError with the same code and
 * message.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.interactor.ResultCallback

private const val TAG = "TransactionViewModel"

class ReminderTimeCallback(private val onDone: () -> Unit, private val viewModel: TransactionViewModel) : ResultCallback<Void> {
    override fun onSuccess(response: Void?) = onDone()

    override fun onError2(errorCode: Int, message: String?) {
        Log.e(TAG, "onError: setReminderTime errorCode=$errorCode, message=$message")
        viewModel.commitState.setValue(ActionStatus.FAILED)
        viewModel.fileErrorEvents.setValue(ActionCommitError(errorCode, message))
    }
}
