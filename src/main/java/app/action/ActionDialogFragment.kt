package app.action

import app.interactor.AppContext
import app.binder.files.BinderLoader
import app.datepicker.TodoDetailsFragment
import app.dialog.AlertDialogBuilder
import app.interactor.ResultCallback
import app.model2.Entity
import app.model2.FeedEntry
import app.model2.SignDocument
import app.model2.Todo
import app.model2.Transaction
import app.res.R
import parcel.ParcelUtils
import android.content.DialogInterface
import android.os.Bundle
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ActionMenuButton as ProgressDialogHelper
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.mepsdk.actions.ActionsCompletedFragment

class ActionDialogFragment : ActionsCompletedFragment() {
    /**
     * The loader currently in flight, or null when no load is tracked.
     */
    private var pendingRequest: BinderLoader? = null

    /**
     * Shows a load-error dialog with dismiss and retry, and shows nothing when the fragment has no
     * context.
     */
    private fun showWarningDialog(listener: DialogInterface.OnClickListener) {
        val builder = context?.let { AlertDialogBuilder(it) }
        builder?.title(R.string.load_error_title)?.message(R.string.load_error_message)?.setNegativeButton(R.string.dismiss, null)?.setPositiveButton(R.string.retry, listener)
        builder?.showDialog()
    }

    /**
     * Shown instead of the warning dialog only for error 3000 when DialogUtils.canShowDialog
     * returns false. Its retry behaves the same way.
     */
    private fun showConfirmDialog(listener: DialogInterface.OnClickListener) {
        val builder = context?.let { AlertDialogBuilder(it) }
        builder?.title(R.string.restricted_title)?.message(R.string.restricted_message)?.setNegativeButton(R.string.dismiss, null)?.setPositiveButton(R.string.retry, listener)
        builder?.showDialog()
    }

    /**
     * Shown when the load succeeds with a null entity. It has only a dismiss button, so there is
     * no retry.
     */
    private fun showInfoDialog() {
        val builder = context?.let { AlertDialogBuilder(it) }
        builder?.title(R.string.not_found_title)?.message(R.string.not_found_message)?.setPositiveButton(R.string.dismiss, null)
        builder?.showDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the loader reference so no load stays tracked once the fragment is destroyed.
        cancelPendingRequest()
    }

    private fun cancelPendingRequest() {
        pendingRequest?.let {
            // Release comes before clearing the field, so a second call finds null and does
            // nothing.
            it.release()
            pendingRequest = null
        }
    }

    override fun onActionSelected(actionEntity: ActionEntity) {
        shouldLoad = true
        // Cancelling the progress dialog releases the loader, which abandons this load.
        ProgressDialogHelper.show(context, true) { cancelPendingRequest() }
        // Any earlier load is released before its replacement is assigned, so at most one loader
        // is tracked.
        cancelPendingRequest()

        // When the entity is none of the three types, the request uses id 0 with type "signature".
        var entityId = 0L
        var type = "signature"
        val o = actionEntity.entity
        if (o is SignDocument) {
            entityId = o.sequence
            type = "signature"
        } else if (o is Todo) {
            entityId = o.sequence
            type = "todo"
        } else if (o is Transaction) {
            entityId = o.sequence
            type = "transaction"
        }
        // A null binderId creates no loader, so pendingRequest stays null and the final loadBinder
        // call is skipped.
        pendingRequest = actionEntity.binderId?.let {
            BinderLoader(it, type, entityId, object : ResultCallback<Entity?> {
                override fun onSuccess(response: Entity?) {
                    // The finished loader is released before navigating, so a later selection
                    // starts from an empty field.
                    cancelPendingRequest()
                    ProgressDialogHelper.dismiss()
                    if (response != null) {
                        if (response is SignDocument) {
                            (actionEntity.feedSequence)?.let {
                                // Opens the sign detail only when feedSequence is non-null, and
                                // otherwise opens nothing.
                                Navigator.navigateToSignDetailWithFeed(context, actionEntity.binderId, response, 6, it.toLong())
                            }
                        } else if (response is Todo) {
                            val bundle = Bundle()
                            val item = BinderTodoVO()
                            item.copyFrom(response)
                            bundle.putParcelable("BinderTodoVO",
                                ParcelUtils.wrap(item)
                            )
                            bundle.putInt("arg_start_from_tag", 4)
                            (actionEntity.feedSequence)?.let {
                                bundle.putLong("feed_sequence", it.toLong())
                            }
                            bundle.putBoolean("extra_need_clear_focus_for_edittext", true)
                            UiUtils.startStackActivity(activity, MXStackActivity::class.java,TodoDetailsFragment::class.java.name, bundle, "TodoDetailsFragment")
                        } else if (response is Transaction) {
                            (presenter as ActionListPresenter).loadTransactionActions(response, object : ResultCallback<FeedEntry> {
                                override fun onSuccess(t: FeedEntry?) {
                                    // Returns without navigating when the fragment has no activity
                                    // by the time the transaction actions arrive.
                                    if (activity == null) {
                                        return
                                    }
                                    val bundle = Bundle()
                                    bundle.putInt("arg_start_from_tag", 5)
                                    (actionEntity.feedSequence)?.let {
                                        bundle.putLong("feed_sequence", it.toLong())
                                    }
                                    Navigator.navigateToFlowDetail(context, t, bundle)
                                }

                                // Errors from the transaction lookup show the warning dialog with a
                                // retry. The progress dialog was already dismissed above.
                                override fun onError2(errorCode: Int, message: String?) {
                                    // Retry restarts the whole selection, so the entity is loaded
                                    // again, not just the transaction actions.
                                    showWarningDialog { _, _ ->
                                        onActionSelected(actionEntity)
                                    }
                                }
                            })
                        }
                    } else {
                        showInfoDialog()
                    }
                }

                override fun onError2(errorCode: Int, message: String) {
                    cancelPendingRequest()
                    ProgressDialogHelper.dismiss()
                    // Error 3000 chooses between the two dialogs using DialogUtils.canShowDialog
                    // on the app context. Every other code gets the warning dialog.
                    if (errorCode == 3000) {
                        if (DialogUtils.canShowDialog(AppContext.getAppContext())) {
                            showWarningDialog { _, _ ->
                                onActionSelected(actionEntity)
                            }
                        } else {
                            showConfirmDialog { _, _ ->
                                onActionSelected(actionEntity)
                            }
                        }
                    } else {
                        showWarningDialog { _, _ ->
                            onActionSelected(actionEntity)
                        }
                    }
                }
            })
        }
        // Starts the load; the safe call makes this a no-op when no loader was created.
        pendingRequest?.loadBinder()
    }
}
