package app.action

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import app.binder.files.BinderLoader
import app.interactor.AppContext
import app.datepicker.TodoDetailsFragment
import app.dialog.AlertDialogBuilder
import app.interactor.ResultCallback
import app.media2.PreferenceStore
import parcel.ParcelUtils
import app.res.R
import app.model2.Todo
import app.model2.Transaction
import app.model2.Board
import app.model2.Entity
import app.model2.FeedEntry
import app.model2.SignDocument
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ActionMenuButton
import com.belrazo.binder.ui.util.DialogUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.mepsdk.actions.ActionsFragment
import com.belrazo.util.Log

class ActionsOverviewFragment : ActionsFragment() {
    /**
     * Taken from the menu item's action view in onCreateOptionsMenu; until then it is null, so
     * setFilterTitle changes nothing.
     */
    private var filterButton: Button? = null
    /**
     * The loader for the action being opened; cancelPendingRequest releases it before a new one is
     * made, so at most one is held.
     */
    private var pendingTask: BinderLoader? = null

    /**
     * Shares request code 2021 with onActivityResult, which reads the picker's answer from the
     * "result" extra.
     */
    private fun launchFilterPicker() {
        val args = Bundle()
        // statusFilter may be null when no filter was chosen; the picker then starts with nothing
        // selected.
        args.putIntArray("mSelectedItems", statusFilter)
        UiUtils.startStackFromFragment(context, this, 2021, MXStackActivity::class.java, ActionsFilterFragment::class.java.name, args)
    }

    private fun setFilterTitle(title: String?, enable: Boolean) {
        Log.d("ActionsFragment", "setFilterTitle: enable=" + enable)
        filterButton?.text = title
        filterButton?.isEnabled = enable
    }

    /**
     * The positive button runs the listener; the negative one only closes. With no context
     * (fragment detached) nothing is shown, as in the two dialogs below.
     */
    private fun showConfirmDialog(listener: DialogInterface.OnClickListener) {
        val builder = context?.let {
            AlertDialogBuilder(it)
        }
        builder?.setTitle(R.string.confirm_dialog_title)?.setMessage(R.string.confirm_dialog_message)?.setNegativeButton(R.string.dismiss, null)?.setPositiveButton(R.string.retry, listener)
        builder?.show()
    }

    /**
     * Offers only a dismiss button; used when the loader succeeds with a null entity.
     */
    private fun showInfoDialog() {
        val builder = context?.let {
            AlertDialogBuilder(it)
        }
        builder?.setTitle(R.string.info_dialog_title)?.setMessage(R.string.info_dialog_message)?.setPositiveButton(R.string.dismiss, null)
        builder?.show()
    }

    private fun showRetryDialog(listener: DialogInterface.OnClickListener) {
        val builder = context?.let {
            AlertDialogBuilder(it)
        }
        builder?.setTitle(R.string.retry_dialog_title)?.setMessage(R.string.retry_dialog_message)?.setNegativeButton(R.string.dismiss, null)?.setPositiveButton(R.string.retry, listener)
        builder?.show()
    }

    /**
     * Releases and clears the loader; with nothing pending it does nothing, so callers may call it
     * again.
     */
    private fun cancelPendingRequest() {
        pendingTask?.let {
            it.release()
            pendingTask = null
        }
    }

    /**
     * The load runs through TurnActionsPresenter, so presenter must be one. Each callback returns
     * early once the fragment has no activity. A failure offers a retry that repeats this same
     * load with the same transaction and entity.
     */
    private fun startTransactionFlow(response: Transaction, actionEntity: ActionEntity) {
        (presenter as TurnActionsPresenter).loadTransactionActions(response, object : ResultCallback<FeedEntry> {
            override fun onSuccess(flow: FeedEntry?) {
                activity ?: return
                val args = Bundle()
                args.putInt("arg_start_from_tag", 5)
                actionEntity.feedSequence?.let {
                    args.putLong("feed_sequence", it)
                }
                Navigator.navigateToFlowDetail(context, flow, args)
            }

            override fun onError2(errorCode: Int, message: String?) {
                activity ?: return
                showRetryDialog(DialogInterface.OnClickListener { _, _ ->
                    startTransactionFlow(response, actionEntity)
                })
            }
        })
    }

    /**
     * Opens ActionDialogFragment in a stack activity, passing this fragment's own arguments
     * through unchanged.
     */
    override fun onBottomClicked() {
        showProgress()
        UiUtils.startStackWithFragmentClass(activity, MXStackActivity::class.java, ActionDialogFragment::class.java, arguments)
    }

    override fun fillEntities(entities: MutableList<ActionEntity>, yourTurns: MutableList<ActionEntity>, pendingActions: MutableList<ActionEntity>, hasCompleted: Boolean) {
        // The guide shows only while its stored flag is true (true if never stored) and no status
        // filter is active.
        val showGuide = PreferenceStore.get(context, "show_action_overview_guide_message", true) as Boolean
            && (statusFilter == null || statusFilter!!.size == 0)
        // Only the unfiltered state touches the button: it is disabled when both lists are empty.
        // For example, no filter with 0 your-turn and 0 pending actions gives "Filters" greyed
        // out. Under a filter, the title set in onActivityResult stays.
        if (statusFilter == null || statusFilter!!.size == 0) {
            if (yourTurns.isEmpty() && pendingActions.isEmpty()) {
                setFilterTitle(getString(R.string.Filters), false)
            } else {
                setFilterTitle(getString(R.string.Filters), true)
            }
        }
        Log.d("ActionsFragment", "fillEntities: showGuide=$showGuide")
        if (showGuide) {
            // Appended after the entities already in the list.
            entities.add(ActionEntity(type = "guide"))
        }
    }

    override fun setupViews() {
        // Before the options menu exists filterButton is null, so this call changes nothing;
        // onCreateOptionsMenu sets the title itself.
        setFilterTitle(getString(R.string.Filters), false)
        val mlp = filterLayout.layoutParams as ConstraintLayout.LayoutParams
        // Left and right margins share one dimension; the bottom margin is 0.
        mlp.setMargins(AppContext.getDimensionPixelSize(R.dimen.filter_margin_horizontal), AppContext.getDimensionPixelSize(R.dimen.filter_margin_top), AppContext.getDimensionPixelSize(R.dimen.filter_margin_horizontal), 0)
        filterLayout.layoutParams = mlp
        titleView.text = getString(R.string.overview_title)
        subtitleView.text = getString(R.string.overview_subtitle)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 2021) {
            // For example, the picker returns [1, 3]: the title becomes Filters_x with 2 and the
            // presenter filters by those codes. An empty array shows plain "Filters" and reloads
            // everything.
            statusFilter = data?.getIntArrayExtra("result")!!
            if (statusFilter!!.size != 0) {
                setFilterTitle(getString(R.string.Filters_x, statusFilter!!.size), true)
                presenter.filterActions(statusFilter)
            } else {
                setFilterTitle(getString(R.string.Filters), true)
                presenter.refreshTurnActions()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        // The overview subscribes to no binder, so it hears of no action completed or sent
        // meanwhile: it loads its actions again each time it is shown.
        shouldLoad = true
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_actions_filter, menu)
        // the filter page's Clear all is not the overview's
        menu.findItem(R.id.menu_clear_all)?.isVisible = false
        // The menu_filter item must carry an action view holding btn_filter, or the !! throws.
        val item = menu.findItem(R.id.menu_filter)
        val view = item.actionView!!
        filterButton = view.findViewById<Button>(R.id.btn_filter)
        filterButton?.setOnClickListener {
            launchFilterPicker()
        }
        setFilterTitle(getString(R.string.Filters), true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases any loader still in flight when the fragment goes away.
        cancelPendingRequest()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setHasOptionsMenu(true)
        val activity = requireActivity()
        // The action bar title is set only when the host is an AppCompatActivity.
        if (activity is AppCompatActivity) {
            activity.supportActionBar?.setTitle(R.string.actions_title)
        }
    }

    /**
     * When canShowDialog is false for this context, a confirm dialog offers to run this method
     * again and nothing is loaded. Otherwise the action menu button is shown and any earlier
     * loader is released first.
     */
    override fun onActionSelected(actionEntity: ActionEntity) {
        showProgress()
        if (!DialogUtils.canShowDialog(context)) {
            showConfirmDialog(DialogInterface.OnClickListener { _, _ ->
                onActionSelected(actionEntity)
            })
            return
        } else {
            // The callback handed to ActionMenuButton.show releases the pending loader.
            ActionMenuButton.show(context, true) { cancelPendingRequest() }
            cancelPendingRequest()
        }
        // An entity of none of the three types is loaded as "signature" with sequence 0.
        var type = "signature"
        var sequence: Long = 0
        val entity = actionEntity.entity
        if (entity is SignDocument) {
            type = "signature"
            sequence = entity.sequence
        } else if (entity is Todo) {
            type = "todo"
            sequence = entity.sequence
        } else if (entity is Transaction) {
            type = "transaction"
            sequence = entity.sequence
        }
        // With no binderId no loader is made, pendingTask stays null and loadBinder below is
        // skipped.
        pendingTask = actionEntity.binderId?.let {
            BinderLoader(it, type, sequence, object : ResultCallback<Entity?> {
                override fun onSuccess(response: Entity?) {
                    // Each result first drops the loader and the menu button, so a later tap
                    // starts clean.
                    cancelPendingRequest()
                    ActionMenuButton.dismiss()
                    response?.let {
                        Board(actionEntity.binderId)
                        if (it is SignDocument) {
                            // A sign page opens only when the entity has a feed sequence;
                            // otherwise nothing opens.
                            actionEntity.feedSequence?.let { seq ->
                                Navigator.navigateToSignDetailWithFeed(context, actionEntity.binderId, it, 6, seq)
                            }
                        } else if (it is Todo) {
                            val args = Bundle()
                            val todoVO = BinderTodoVO()
                            // This copies from the loaded response, not from actionEntity.entity.
                            todoVO.copyFrom(it)
                            args.putParcelable("BinderTodoVO", ParcelUtils.wrap(todoVO))
                            args.putInt("arg_start_from_tag", 4)
                            actionEntity.feedSequence?.let { seq ->
                                args.putLong("feed_sequence", seq)
                            }
                            args.putBoolean("extra_need_clear_focus_for_edittext", true)
                            UiUtils.startStackActivity(activity, MXStackActivity::class.java, TodoDetailsFragment::class.java.name, args, "TodoDetailsFragment")
                        } else if (it is Transaction) {
                            startTransactionFlow(it, actionEntity)
                        }
                    } ?: run {
                        showInfoDialog()
                    }
                }

                override fun onError2(errorCode: Int, message: String) {
                    cancelPendingRequest()
                    ActionMenuButton.dismiss()
                    // Every failure offers a rerun of onActionSelected. For code 3000 the dialog
                    // depends on canShowDialog for the application context: a retry dialog when
                    // true, a confirm dialog when false.
                    if (errorCode != 3000) {
                        showRetryDialog(DialogInterface.OnClickListener { _, _ ->
                            onActionSelected(actionEntity)
                        })
                    } else {
                        if (DialogUtils.canShowDialog(AppContext.getAppContext())) {
                            showRetryDialog(DialogInterface.OnClickListener { _, _ ->
                                onActionSelected(actionEntity)
                            })
                        } else {
                            showConfirmDialog(DialogInterface.OnClickListener { _, _ ->
                                onActionSelected(actionEntity)
                            })
                        }
                    }
                }
            })
        }
        pendingTask?.loadBinder()
    }
}
