/*
 * Builds and shows a Material alert for a failed commit. The title and message depend on the error
 * code and, for some codes, on an exact message text. Some cases make the dialog final: its single
 * button calls finishAtOnce. In every other case the dialog offers dismiss and a retry that calls
 * viewModel.commit() again. A null error shows nothing.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import app.media2.BinderActionUtil.getTypeName2 as getActionTypeName
import app.res.R
import com.belrazo.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.net.HttpURLConnection

/**
 * Shows a dialog when the error occurs during commit.
 *
 * @param context           The [Context]
 * @param finishAtOnce      The function to finish at once
 */
fun showCommitErrorDialog(t: ActionCommitError?, context: Context, viewModel: ActionViewModel<*>, finishAtOnce: (() -> Unit)? = null) {
    Log.d(TAG, "showCommitErrorDialog: ")
    t?.let {
        val builder = MaterialAlertDialogBuilder(context)
        var finishOnDismiss = false
        // Set to true only in the cases where the user cannot go on with this action; the flag
        // decides which buttons the dialog gets.
        when (it.errorCode) {
            HttpURLConnection.HTTP_NOT_FOUND -> {
                // Only this exact message means the action was deleted; any other 404 falls back
                // to the generic commit error, which can be retried.
                if (it.message == "Action was deleted") {
                    // Type 200 takes its name from a string resource; other types get it from
                    // getActionTypeName with the view model's temp view token.
                    val actionType = if (viewModel.actionType.type == 200) {
                        context.getString(R.string.action_type_200_name)
                    } else {
                        getActionTypeName(viewModel.actionType.type, viewModel.tempViewTokenValue)
                    }
                    builder.setTitle(context.getString(R.string.action_deleted_title)).setMessage(
                            context.getString(R.string.action_unavailable_message, actionType))
                    finishOnDismiss = true
                } else {
                    builder.setTitle(R.string.commit_error_title).setMessage(R.string.commit_error_message)
                }
            }
            HttpURLConnection.HTTP_CONFLICT -> {
                // As with 404, only this exact text marks a save conflict that ends the flow;
                // other 409 messages can be retried.
                if (it.message == "Unable to save changes") {
                    val actionType = if (viewModel.actionType.type == 200) {
                        context.getString(R.string.action_type_200_name)
                    } else {
                        getActionTypeName(viewModel.actionType.type, viewModel.tempViewTokenValue)
                    }
                    builder.setTitle(R.string.save_conflict_title).setMessage(
                            context.getString(R.string.action_unavailable_message, actionType))
                    finishOnDismiss = true
                } else {
                    builder.setTitle(R.string.commit_error_title).setMessage(R.string.commit_error_message)
                }
            }
            // 3000 and 2083 are not HTTP statuses; code 3000 always gets its own text and a retry
            // button.
            3000 -> builder.setTitle(R.string.error_3000_title)
                    .setMessage(R.string.error_3000_message)
            // For 2083, only the internal-only editor message ends the flow; any other message
            // there gets the generic error with retry.
            2083 -> if (it.message == "Editor type internal only") {
                builder.setTitle(context.getString(R.string.editor_internal_only_title)).setMessage(
                        context.getString(R.string.editor_internal_only_message))
                finishOnDismiss = true
            } else {
                builder.setTitle(R.string.commit_error_title).setMessage(R.string.commit_error_message)
            }
            else -> {
                builder.setTitle(R.string.commit_error_title)
                // Any other code ends the flow only for action type 75, which has its own message.
                if (viewModel.actionType.type == 75) {
                    builder.setMessage(R.string.action_type_75_error_message)
                    finishOnDismiss = true
                } else builder.setMessage(R.string.commit_error_message)
            }
        }
        Log.d(TAG, "showCommitErrorDialog: finishOnDismiss=$finishOnDismiss")
        if (finishOnDismiss) {
            // If finishAtOnce is null, the button only closes the dialog.
            builder.setNegativeButton(R.string.dismiss_button) { dialog, _ -> finishAtOnce?.invoke() }.show()
        } else {
            builder.setNegativeButton(R.string.dismiss_button, null)
            // Retry runs the commit again through the same view model.
            builder.setPositiveButton(R.string.retry_button) { dialog, _ -> viewModel.commit() }.show()
        }
    }
}

/**
 * The same tag the adapter uses in its log call.
 */
private const val TAG = "NewActionFragment"
