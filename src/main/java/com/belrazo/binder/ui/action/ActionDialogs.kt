package com.belrazo.binder.ui.action

import android.content.Context
import actionutil.getActionTypeName
import app.res.R
import com.belrazo.util.Log
import T4.b_2
import java.net.HttpURLConnection

/**
 * Shows a dialog when the error occurs during commit.
 *
 * @param context           The [Context]
 * @param finishAtOnce      The function to finish at once
 */
fun showCommitErrorDialog(t: ActionCommitError?, context: Context, viewModel: ActionViewModel<*>, finishAtOnce: (() -> Unit)? = null) {
    Log.d(TAG, "showCommitErrorDialog: ")
    // A null error shows no dialog.
    t?.let {
        val builder = b_2(context)
        var finishOnDismiss = false
        when (it.errorCode) {
            HttpURLConnection.HTTP_NOT_FOUND -> {
                // Messages are matched by exact string. Any other 404 text gets the generic commit
                // error with retry.
                if (it.message == "Action was deleted") {
                    // Type 200 uses its own name string instead of getActionTypeName.
                    val actionType = if (viewModel.actionType.type == 200) {
                        context.getString(R.string.action_type_200_name)
                    } else {
                        getActionTypeName(viewModel.actionType.type, viewModel.tempViewTokenValue)
                    }
                    builder.setTitle(context.getString(R.string.action_deleted_title)).D(
                            context.getString(R.string.action_unavailable_message, actionType))
                    finishOnDismiss = true
                } else {
                    builder.r(R.string.commit_error_title).g(R.string.commit_error_message)
                }
            }
            HttpURLConnection.HTTP_CONFLICT -> {
                if (it.message == "Unable to save changes") {
                    val actionType = if (viewModel.actionType.type == 200) {
                        context.getString(R.string.action_type_200_name)
                    } else {
                        getActionTypeName(viewModel.actionType.type, viewModel.tempViewTokenValue)
                    }
                    builder.r(R.string.save_conflict_title).D(
                            context.getString(R.string.action_unavailable_message, actionType))
                    finishOnDismiss = true
                } else {
                    builder.r(R.string.commit_error_title).g(R.string.commit_error_message)
                }
            }
            // 3000 has its own title and message but keeps finishOnDismiss false, so retry is
            // offered.
            3000 -> builder.r(R.string.error_3000_title)
                    .g(R.string.error_3000_message)
            // 2083 closes the screen only with this exact message. Otherwise the generic error
            // with retry is shown.
            2083 -> if (it.message == "Editor type internal only") {
                builder.setTitle(context.getString(R.string.editor_internal_only_title)).D(
                        context.getString(R.string.editor_internal_only_message))
                finishOnDismiss = true
            } else {
                builder.r(R.string.commit_error_title).g(R.string.commit_error_message)
            }
            else -> {
                builder.r(R.string.commit_error_title)
                // Unlisted codes on type 75 get a specific message and finish on dismiss instead
                // of offering retry.
                if (viewModel.actionType.type == 75) {
                    builder.g(R.string.action_type_75_error_message)
                    finishOnDismiss = true
                } else builder.g(R.string.commit_error_message)
            }
        }
        Log.d(TAG, "showCommitErrorDialog: finishOnDismiss=$finishOnDismiss")
        // Finishing dialogs offer only Dismiss, which calls finishAtOnce. Others pair a no-op
        // Dismiss with Retry, which calls viewModel.commit().
        if (finishOnDismiss) {
            builder.setNegativeButton(R.string.dismiss_button) { dialog, _ -> finishAtOnce?.invoke() }.s()
        } else {
            builder.setNegativeButton(R.string.dismiss_button, null)
            builder.setPositiveButton(R.string.retry_button) { dialog, _ -> viewModel.commit() }.s()
        }
    }
}

private const val TAG = "NewActionFragment"
