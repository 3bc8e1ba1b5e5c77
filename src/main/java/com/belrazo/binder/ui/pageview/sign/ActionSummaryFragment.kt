/*
 * Shows the details step of an e-sign flow and commits it, sharing one activity-scoped
 * ESignViewModel with the other steps of the activity. goToNextStep saves the inputs and then
 * starts the commit. Two LiveData streams report the result. The save state pushes the preview
 * fragment once it reaches COMMITTED. The commit status drives the progress view in the menu and,
 * on COMMITTED, posts an event, sends a local broadcast and finishes the activity. The observers
 * are registered in onViewCreated before the template data is loaded, so they see the results of
 * that load.
 */
package com.belrazo.binder.ui.pageview.sign

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.greenrobot.eventbus.EventBus
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.action.ActionStatus
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.action.showCommitErrorDialog
import com.belrazo.util.Log
import app.model.Payload
import app.res.R
class ActionSummaryFragment : BaseActionFragment<ESignViewModel>() {

    /**
     * Each custom due date from the date events is written into the action data, and then the
     * shown due-date text is refreshed. Observing with viewLifecycleOwner ends the subscription
     * when the view is destroyed.
     */
    override fun initViewModel() {
        viewModel = createViewModel()
        viewModel.dateEvents.observe(viewLifecycleOwner) { daysInMillis ->
            Log.d("NewESignFragment", "initViewModel: custom due date -> $daysInMillis")
            viewModel.actionData.dueDate = daysInMillis
            updateDueDateText()
        }
    }

    override fun getRequestFrom(): String {
        return "NEW_ESIGN"
    }

    /**
     * Scoping the provider to requireActivity() returns the same model instance to every fragment
     * of the activity. The fragment must be attached when this is called.
     */
    override fun createViewModel(): ESignViewModel =
        ViewModelProvider(requireActivity())[ESignViewModel::class.java]

    /**
     * Inputs are saved before the commit starts. With the order reversed, the commit would run
     * before the form is saved.
     */
    override fun goToNextStep() {
        saveInputs()
        viewModel.commitChanges()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        additionalOptionsButton.visibility = View.VISIBLE
        val value = TypedValue()
        // If the context is null, or the attribute does not resolve, value.data keeps its default
        // of 0, which is a fully transparent color.
        context?.theme?.resolveAttribute(R.attr.screen_background_color, value, true)
        view.setBackgroundColor(value.data)
        // The model outlives this fragment and LiveData hands its current value to a new observer
        // at once. Resetting to NONE first keeps a COMMITTED left from an earlier pass from
        // pushing the preview again.
        viewModel.getSaveState().setValue(ESignViewModel.CommitState.NONE)
        viewModel.getSaveState().observe(viewLifecycleOwner) { state ->
            if (state == ESignViewModel.CommitState.COMMITTED) {
                // The preview is added on top of this fragment and put on the back stack, so Back
                // returns here rather than recreating the form.
                parentFragmentManager.beginTransaction()
                    .add(
                        R.id.fragment_container, ESignPreviewDetailFragment.newInstance(
                            viewModel.targetBinder?.id,
                            viewModel.getCurrentSignature(),
                            viewModel.getTargetBinderId(),
                            viewModel.tempBaseObject?.id
                        ), "Esign_preview"
                    ).addToBackStack(null).commit()
            }
        }
        // COMMITTING replaces the next button with a progress view and FAILED removes it again so
        // the user can retry. COMMITTED leaves the flow. Any other status changes nothing.
        viewModel.commitState.observe(viewLifecycleOwner) { status ->
            when (status) {
                // Show a progress view in the menu while the changes are being committed
                ActionStatus.COMMITTING -> if (nextMenuItem != null) {
                    nextMenuItem!!.setActionView(R.layout.progress_action_view)
                }

                ActionStatus.COMMITTED -> {
                    EventBus.getDefault().post(Payload(this, 213))
                    LocalBroadcastManager.getInstance(requireContext())
                        .sendBroadcast(Intent("action_close_page_from_content_library"))
                    requireActivity().finish()
                }

                ActionStatus.FAILED -> if (nextMenuItem != null) {
                    nextMenuItem!!.actionView = null
                }

                else -> {}
            }
        }
        viewModel.fileErrorEvents.observe(viewLifecycleOwner) { error ->
            showCommitErrorDialog(error, requireContext(), viewModel)
        }
        // This is called last, so every observer above is already registered when the template
        // data arrives.
        loadDataFromTemplate()
    }

    override fun canAddFiles(): Boolean {
        return false
    }

    /**
     * Next is enabled only while the title is non-empty.
     */
    override fun updateNextState() {
        if (isTitleEmpty()) {
            this.setNextEnabled(false)
        } else {
            this.setNextEnabled(true)
        }
    }

    override fun getIconRes(): Int {
        return R.drawable.action_icon
    }

    override fun getTitleText(): String {
        // The continue-after-save flag is checked first and binder mode second; either one gives
        // the review title, and only when both are false does it read "Add details".
        return if (viewModel.getContinueAfterSave()) {
            requireContext().getString(R.string.review_details)
        } else if (viewModel.getBinderMode()) {
            requireContext().getString(R.string.review_details)
        } else {
            requireContext().getString(R.string.Add_details)
        }
    }

    companion object {
        /**
         * A null binder id is stored as a null string and is accepted.
         */
        fun newInstance(destBinderId: String?): ActionSummaryFragment {
            val bundle = Bundle()
            bundle.putString("dest_binder_id", destBinderId)
            val fragment = ActionSummaryFragment()
            fragment.arguments = bundle
            return fragment
        }

        /**
         * The arguments that open the summary of a flow from its card: the flow's binder. The
         * group index and step count are the card's and choose nothing here.
         */
        @JvmStatic
        fun newInstance(transaction: app.model2.Transaction, groupIndex: Int, stepsInGroup: Int): Bundle {
            val bundle = Bundle()
            bundle.putString("dest_binder_id", transaction.binderId)
            return bundle
        }
    }
}
