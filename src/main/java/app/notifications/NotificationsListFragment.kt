/*
 * Shows the user's notifications in a RecyclerView, with an empty-state layout and a toolbar
 * "clear all" button, and passes each user action to a NotificationsPresenter. The presenter is
 * created in onCreate, then gets the fragment's lifecycleScope and this view in onViewCreated. It
 * pushes list changes back through the NotificationsView methods, and most of them update the
 * adapter and then the empty state. A guide-message flag, kept in PreferenceStore and carried
 * across recreation in the saved Bundle, decides whether one adapter row is left out of the count.
 * Item callbacks such as openTodo or openTeam become presenter calls or navigation, and failures
 * show dialogs that offer retry or dismiss.
 */
package app.notifications

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

import com.belrazo.binder.ui.common.ActionMenuButton
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.util.Log

import app.interactor.AppContext

import app.dialog.AlertDialogBuilder

import app.page.PresenterFragment
import res.ChatLauncher
import app.res.R
import app.util.MeetUtil
import app.media2.PreferenceStore
import app.model2.Entity
import app.model2.FeedEntry
import app.model2.SignDocument
import app.model2.Todo
import app.model2.Transaction
import app.model2.UserBinder
import app.model2.UserNotification
import app.model2.UserRelation
import app.interactor.ResultCallback
import app.binder2.MepCoreManager

/**
 *　通知一覧フラグメント。
 */

class NotificationsListFragment : PresenterFragment<NotificationsPresenter>(), NotificationsView,
    NotificationAdapter.NotificationListener {
    lateinit var mToolbar: Toolbar
    lateinit var mRecyclerView: RecyclerView
    private lateinit var mEmpty : ConstraintLayout

    /**
     * Nullable because the button exists only after onCreateOptionsMenu; updateEmptyState can run
     * before that, so every use goes through ?.
     */
    private var actionButton: Button? = null
    lateinit var mAdapter: NotificationAdapter
    /**
     * True only in an instance rebuilt from a saved Bundle, because onSaveInstanceState writes
     * true under "is_status_changed" and onCreate reads it back. It stops onDestroyView from
     * calling presenter.onViewStopped.
     */
    private var statusChanged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // Restores the saved guide flag into PreferenceStore so getItemCount sees the value
            // from before recreation. A missing key defaults to true.
            val showGuideMessage = savedInstanceState.getBoolean(NotificationAdapter.GuideKeys.guideMessageKey, true)
            PreferenceStore.put(context, NotificationAdapter.GuideKeys.guideMessageKey, showGuideMessage)
            // A fresh start has no Bundle, so the field stays false and onDestroyView does call
            // onViewStopped.
            statusChanged = savedInstanceState.getBoolean("is_status_changed", false)
        }
        setHasOptionsMenu(true)
        // The presenter is built before any view exists and gets null for its Void argument;
        // attach and attachView come later in onViewCreated.
        presenter = NotificationsPresenterImpl()
        presenter.initialize(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_notifications_list, container, false)
    }

    override fun onViewCreated(view:View , savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mToolbar = view.findViewById<Toolbar>(R.id.toolbar)
        setupToolbar()
        mEmpty = view.findViewById<ConstraintLayout>(R.id.action_item_empty)
        mRecyclerView = view.findViewById<RecyclerView>(R.id.notifications_recyclerview)

        mRecyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = NotificationAdapter(context!!)
        mAdapter.mListener = this
        mRecyclerView.adapter = mAdapter

        // The scope is handed over before the view, and lifecycleScope is cancelled when the
        // fragment is destroyed.
        presenter.attach(lifecycleScope)
        presenter.attachView(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Skipped when the fragment came back from saved state, so recreation does not tell the
        // presenter that the screen was stopped.
        if (!statusChanged) {
            presenter.onViewStopped()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // save status to be in destroy
        if (mEmpty.visibility != View.VISIBLE)
            PreferenceStore.put(context, NotificationAdapter.GuideKeys.guideMessageKey, false)
        presenter.detachView()
        presenter.cleanup()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // save status to be in configurations change
        outState.putBoolean(NotificationAdapter.GuideKeys.guideMessageKey,
            PreferenceStore.get(context, NotificationAdapter.GuideKeys.guideMessageKey, true) as Boolean)
        // Marks the next instance as recreated, which sets statusChanged there.
        outState.putBoolean("is_status_changed", true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.notifications_menu, menu)
        // The menu item's action view holds the Button; the !! requires that action view to be
        // present in the menu layout.
        actionButton = menu.findItem(R.id.menu_action).actionView!!.findViewById<Button>(R.id.action_button)
        actionButton?.text = getText(R.string.clear_all)
        actionButton?.setOnClickListener { showClearAllConfirm() }
        val itemCount = getItemCount()
        // The menu can be created after data has arrived, so the enabled state comes from the
        // adapter's current count and not from a default.
        actionButton?.isEnabled = itemCount > 0

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in setupToolbar finishes the hosting activity.
        if (item.itemId == android.R.id.home) {
            activity?.finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun setupToolbar() {
        val activity = activity ?: return
        val appCompatActivity = activity as AppCompatActivity
        appCompatActivity.setSupportActionBar(mToolbar)
        appCompatActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun showClearAllConfirm() {
        // The dialog is built only while a context is attached. Cancel just closes it, and the
        // positive button asks the presenter to clear everything.
        context?.let { AlertDialogBuilder(it) }
                ?.setTitle(R.string.clear_all_title)
                ?.setMessage(R.string.clear_all_message)
                ?.setNegativeButton(R.string.cancel, null)
                ?.setPositiveButton(R.string.clear_all) {  dialog, which ->
                    presenter.clearAll()
                }
                ?.show()
    }

    private fun showConfirmDialog(clickListener: DialogInterface.OnClickListener, isNetworkError: Boolean) {
        // isNetworkError picks both strings: true gives the network_error title and message, false
        // gives the generic error pair.
        val title = if (isNetworkError) AppContext.getResourceString(R.string.network_error_title) else AppContext.getResourceString(R.string.error_title)
        val message = if (isNetworkError) AppContext.getResourceString(R.string.network_error_message) else AppContext.getResourceString(R.string.error_message)
        val builder = context?.let { AlertDialogBuilder(it) }
        // Retry runs the caller's listener, so each caller decides what is repeated; Dismiss only
        // closes the dialog.
        builder!!.setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.dismiss, null)
                .setPositiveButton(R.string.retry, clickListener)
        builder.show()
    }

    private fun showUnavailableDialog(userNotification: UserNotification) {
        context?.let { AlertDialogBuilder(it) }
            ?.setTitle(R.string.unavailable_title)
            ?.setMessage(R.string.unavailable_message)
            ?.setCancelable(false)
            ?.setNegativeButton(R.string.dismiss) { dialog: DialogInterface?, which: Int ->
                presenter.dismissNotification(
                    userNotification
                )
            }
            ?.show()
    }

    override fun setNotifications(userNotifications: List<UserNotification>,
                                  workspaces: List<UserBinder>) {
        // setNotifications goes to the adapter's addNotifications, while addNotifications below
        // goes to replaceNotifications.
        mAdapter.addNotifications(userNotifications, workspaces)
        updateEmptyState()
    }

    override fun addNotifications(userNotifications: List<UserNotification>,
                                  workspaces: List<UserBinder>) {
        mAdapter.replaceNotifications(userNotifications, workspaces)
        updateEmptyState()
    }

    override fun clearNotifications(userNotifications: List<UserNotification>) {
        // Only re-sorts the adapter's rows; the empty state is not recomputed here.
        mAdapter.resortNotifications()
    }

    override fun removeNotifications(userNotifications: List<UserNotification>) {
        mAdapter.removeNotifications(userNotifications)
        updateEmptyState()
    }

    override fun openNotificationDetail(userNotification: UserNotification) {
        // Opening a detail is handed to the presenter as a mark-read request.
        presenter.markRead(userNotification)
    }

    override fun openWorkspace(userNotification: UserNotification) {
        // No entity is passed, only the notification.
        presenter.openObject(null, userNotification)
    }

    override fun openBinderFlow(binderFlow: FeedEntry?) {
        Navigator.navigateToFlowKeyboard(context, binderFlow, false)
    }

    override fun openTodo(todo: Todo, userNotification: UserNotification) {
        presenter.openObject(todo, userNotification)
    }

    override fun openTransaction(transaction: Transaction, userNotification: UserNotification) {
        presenter.openObject(transaction, userNotification)
    }

    override fun openSignatureFile(signature: SignDocument, userNotification: UserNotification) {
        presenter.openObject(signature, userNotification)
    }

    override fun confirmOpenObject(baseObject: Entity?, userNotification: UserNotification,
                           isNetWorkError: Boolean) {
        // Retry calls openObject again with the same entity and notification.
        showConfirmDialog({ dialog, which -> presenter.openObject(baseObject, userNotification) },
            isNetWorkError)
    }

    override fun showClearAllDialog(isNetWorkError: Boolean) {
        // Retry repeats clearAll.
        showConfirmDialog({ dialog, which -> presenter.clearAll() }, isNetWorkError)
    }

    override fun openTeam(teamId: String, userNotification: UserNotification) {
        // findTeam may wait for the managed teams. A null Team shows the unavailable dialog
        // instead of the team profile.
        lifecycleScope.launch {
            // The coroutine runs in the fragment's lifecycleScope, so it stops if the fragment is
            // destroyed while findTeam waits.
            val team = presenter.findTeam(userNotification) ?: run {
                showUnavailableDialog(userNotification)
                return@launch
            }
            val intent = TeamProfileDetailsActivity.createIntentForTeam(activity, team, true)
            startActivity(intent)
        }
    }

    override fun openMeet(meet: UserBinder) {
        MeetUtil.openMeetDetailsAsHandler(requireContext(), meet)
    }

    override fun openRelation(relation: UserRelation, userNotification: UserNotification) {
        val relationId = relation.userId
        // The result is used only as a presence check; a null shows the unavailable dialog and
        // stops, and the code below keeps using the relation argument.
        presenter.getRelation(relationId) ?: run {
            showUnavailableDialog(userNotification)
            return
        }
        // Shown before the query starts and hidden in both callbacks below.
        ActionMenuButton.show(requireContext())
        // Relation との Conversation を照会
        MepCoreManager.getInstance().messageManager.queryMyRelationConversation(relation.userId,
            7, object : ResultCallback<UserBinder> {
                override fun onSuccess(binder: UserBinder?) {
                    // Conversation があれば開き、なければプロフィールを表示
                    if (binder != null) {
                        // The chat opens by the conversation binder's id.
                        ChatLauncher.openChat(binder.binderId, 0L, null)
                    } else {
                        startActivity(ProfileDetailsActivity.newIntent(activity, relation))
                    }
                    ActionMenuButton.hide()
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e("NotificationsListFragment", "queryMyRelationConversation: errorCode=$errorCode, message=$message")
                    // An error leads to the profile, the same as when no conversation is found.
                    startActivity(ProfileDetailsActivity.newIntent(activity, relation))
                    ActionMenuButton.hide()
                }
            })
    }

    override fun deleteNotification(userNotification: UserNotification) {
        presenter.dismissNotification(userNotification)
    }

    private fun updateEmptyState() {
        val itemCount = getItemCount()
        // This uses <= 0 because getItemCount returns -1 when the adapter list is empty while the
        // guide flag is set.
        if (itemCount <= 0) {
            mRecyclerView.visibility = View.GONE
            mEmpty.visibility = View.VISIBLE
            actionButton?.isEnabled = false
        } else {
            mRecyclerView.visibility = View.VISIBLE
            mEmpty.visibility = View.GONE
            actionButton?.isEnabled = true
        }
    }

    /**
     * Example: five adapter rows with the flag true give 4, and with it false give 5. No rows with
     * the flag true give -1.
     */
    private fun getItemCount(): Int {
        val size = mAdapter.notifications.size
        val showGuide = PreferenceStore.get(context, NotificationAdapter.GuideKeys.guideMessageKey, true) as Boolean
        return if (showGuide) size - 1 else size
    }

    override fun showDismissDialog(userNotification: UserNotification) {
        // Uses the same unavailable dialog, whose Dismiss button dismisses the notification.
        showUnavailableDialog(userNotification)
    }

    override fun confirmDismiss(userNotification: UserNotification, isNetWorkError: Boolean) {
        // Retry repeats dismissNotification for the same notification.
        showConfirmDialog({ dialog, which -> presenter.dismissNotification(userNotification) }, isNetWorkError)
    }

    companion object 
}
