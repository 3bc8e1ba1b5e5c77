/*
 * Shows a sign-document preview inside the base sign-flow detail screen, with one send action in
 * the options menu. Its ESignViewModel is taken from the activity scope, so it shares state with
 * whatever else the hosting activity builds. Pressing send first lets
 * BinderActionUtil.checkEditingStatus take over, and only when it declines does the fragment call
 * commit. The commitState LiveData, observed from onViewCreated, swaps the send button for a
 * committing layout, drops it on failure, and on success posts an event, sends a close broadcast
 * and finishes the activity. Feed display hooks are empty, and the flow holder is always made
 * read-only.
 */
package com.belrazo.binder.ui.pageview.sign

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.res.R
import broadcast.BroadcastSender
import org.greenrobot.eventbus.EventBus
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.binder.ui.action.showCommitErrorDialog
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log
import app.esign.SignFlowDetailsFragment
import app.esign.TodoFlowViewHolder
import app.model.Payload
import app.model2.Entity
import app.model2.Feed
import app.model2.SignDocument
import parcel.ParcelUtils
import app.media2.BinderActionUtil

class ESignPreviewDetailFragment : SignFlowDetailsFragment() {
    /**
     * Activity-scoped, so every ViewModelProvider(activity) lookup in the same activity returns
     * this same instance.
     */
    private lateinit var viewModel: ESignViewModel
    /**
     * Kept so the click listener and the commit observer can reach the item after inflation. It
     * stays null if the menu has no menu_send, and then the safe calls below do nothing.
     */
    private var sendMenuItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = requireActivity()
        viewModel = ViewModelProvider(activity).get(ESignViewModel::class.java)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears items added earlier so only this preview's menu is shown.
        menu.clear()
        // inflate menu
        inflater.inflate(R.menu.menu_esign_preview, menu)

        val sendMenuItem = menu.findItem(R.id.menu_send)
        this.sendMenuItem = sendMenuItem
        if (sendMenuItem != null) {
            val button = MenuButton(requireContext())
            // Flow mode is checked before binder mode, so when both are true the flow title wins.
            val title = getString(when {
                viewModel.getFlowMode() -> R.string.flow_send_title
                viewModel.getBinderMode() -> R.string.binder_send_title
                else -> R.string.send_title
            })
            button.setText(title)
            // A custom action view does not route clicks to onOptionsItemSelected on its own, so
            // the listener forwards them.
            button.setOnClickListener {
                this.onOptionsItemSelected(this.sendMenuItem!!)
            }
            sendMenuItem.actionView = button
        }
        updateSendMenu(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_send) {
            // When the helper reports it handled the press, commit is skipped. The lambda lets the
            // helper close the screen itself.
            val handled = BinderActionUtil.checkEditingStatus(requireContext(), viewModel) {
                closeAndNotify()
            }
            Log.d(TAG, "onOptionsItemSelected: handled=$handled")
            if (!handled) {
                viewModel.commit()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true)

        val data = viewModel.commitState
        // Bound to the view lifecycle, so updates stop once the view is destroyed.
        data.observe(viewLifecycleOwner) {
            when (it) {
                ActionStatus.COMMITTING -> {
                    // show committing state
                    sendMenuItem?.setActionView(R.layout.action_committing)
                }
                ActionStatus.FAILED -> {
                    // Removes the committing layout. The item falls back to its plain menu
                    // rendering, whose clicks reach onOptionsItemSelected directly.
                    sendMenuItem?.setActionView(null)
                }
                ActionStatus.COMMITTED -> {
                    closeAndNotify()
                }
                else -> {

                }
            }
        }

        val errorData = viewModel.fileErrorEvents
        // Every emitted error set opens the commit error dialog.
        errorData.observe(viewLifecycleOwner) { errorSet ->
            showCommitErrorDialog(errorSet, requireContext(), viewModel)
        }
    }

    override fun onItemOpened(finalFileOrPage: Entity?) {
        // The tapped entity is ignored. The activity opens the current signature, and its objectId
        // is null when there is no signature.
        val context = requireContext()
        val intent = ESignActivity.createIntent(context, viewModel.getCurrentSignature()?.objectId,
            viewModel.getCurrentSignature(),
            2)
        startActivity(intent)
    }

    override fun shouldInvalidateMenu(): Boolean = false

    override fun showFeeds(feeds: List<Feed>?) {
    }

    override fun showNewFeeds(feeds: List<Feed>?) {
    }

    override fun showPinned(feeds: List<Feed>?) {
    }

    override fun showSearchResults(feeds: List<Feed>?) {
    }

    /**
     * Always read-only. Actions are hidden only in binder mode with a non-empty signature title,
     * and locked mirrors flow mode.
     */
    override fun refreshSignature() {
        val viewHolder = flowHolder as TodoFlowViewHolder?
        if (viewHolder != null) {
            viewHolder.readOnly = true
            if (viewModel.getBinderMode()) {
                if (!TextUtils.isEmpty(viewModel.getSignatureTitle())) {
                    viewHolder.hideActions = true
                }
            }
            viewHolder.locked = viewModel.getFlowMode()
        }
    }

    /**
     * Listeners get the event and broadcast before the activity finishes.
     */
    private fun closeAndNotify() {
        EventBus.getDefault().post(Payload(this, 213))
        val broadcastSender = BroadcastSender.getInstance(requireContext())
        broadcastSender.sendBroadcast(Intent("action_close_page_from_content_library"))

        val activity = requireActivity()
        activity.finish()
    }

    protected override fun shouldShowToolbar2(): Boolean  = false

    protected override fun hasActiveFlow(): Boolean = false

    /**
     * Shows the empty state in place of a dialog.
     */
    override fun showDialog() {
        showEmpty()
    }

    private fun updateSendMenu(isEnable: Boolean) {
        Log.d(TAG, "updateSendMenu: enabled=$isEnable")
        sendMenuItem?.actionView?.isEnabled = isEnable
    }

    companion object {
        private const val TAG = "ESignPreviewDetailFragment"

        /**
         * The signature is copied into a BinderFileVO and wrapped under the "BinderFileVO" key,
         * the same key SignaturePageFragment reads back.
         */
        fun newInstance(binderId: String?,
                        signatureFile: SignDocument?,
                        workflowBinderId: String?,
                        originalBinderId: String?): ESignPreviewDetailFragment {
            val data = Bundle()
            data.putString("binderId", binderId)
            data.putParcelable("BinderFileVO", ParcelUtils.wrap(BinderFileVO().apply { copyFrom(signatureFile) }))
            data.putBoolean("extra_need_clear_focus_for_edittext", true)
            data.putString("workflow_binder_id", workflowBinderId)
            data.putString("edit_org_binder_id", originalBinderId)
            val fragment = ESignPreviewDetailFragment()
            fragment.arguments = data
            return fragment
        }
    }
}
