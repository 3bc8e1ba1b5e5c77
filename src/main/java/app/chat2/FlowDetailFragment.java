/*
 * Shows a transaction's detail page and handles step reassignment, step submission and attachment
 * listing. onCreate restores the flow from its arguments, and createPresenter makes one
 * TransactionProgressHolder serve as both adapter and presenter. Reassigning a step stores it in
 * selectedMember and launches a contact picker; onPickerResult passes the result to
 * ActionCallback, which updates the step and, on success, clears selectedMember through
 * SuccessCallback. Submitting steps goes through a confirm dialog kept in the dialog field so
 * onGetMore can dismiss it. The fragment listens to ProcessingManager from onCreate to onDestroy,
 * and each progress event reposts refreshView to the main thread.
 */
package app.chat2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;

import app.action2.SignFlowController;
import app.chat3.ChatController;
import app.contact.ChatItem;
import app.contact.ContactInfo;
import app.core.ValueCache;
import app.dialog.AlertDialogBuilder;
import app.interactor.ResultCallback;
import app.meet.CreateMeetRequest;
import app.meet.TimeSlot;
import app.meet2.TransactionFragment;
import app.meet2.TransactionPresenter;
import app.media2.BinderActionUtil;
import app.media2.WorkflowUtil;
import app.model2.ActionStep;
import app.model2.Board;
import app.model2.FeedEntry;
import app.model2.Folder;
import app.model2.Transaction;
import app.model2.UserBinder;
import parcel.ParcelUtils;
import app.res.R;
import app.binder.current.CurrentBinderHolder;

import com.belrazo.binder.ui.action.ActionStepsKt;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;

import contract.StartIntentSenderForResultContract;

import java.util.ArrayList;
import java.util.List;

public class FlowDetailFragment extends TransactionFragment implements ProcessingManager.ResultListener {
    /**
     * Registered in the constructor because AndroidX requires registerForActivityResult to be
     * called before the fragment reaches the created state.
     */
    private final ActivityResultLauncher<Intent> pickerLauncher;

    /**
     * The step being reassigned. onFileSelected sets it, the picker result and the retry dialog
     * read it, and a successful update sets it back to null.
     */
    Transaction.TransactionStep selectedMember;
    private AlertDialog dialog;

    public FlowDetailFragment() {
        pickerLauncher = this.registerForActivityResult(
                new StartIntentSenderForResultContract(),
                this::onPickerResult
        );
    }

    private void onPickerResult(final ActivityResult result) {
        // A picker result that arrives with no pending step is dropped.
        if (selectedMember == null) return;

        final ActionCallback callback = new ActionCallback(this);
        BinderActionUtil.handleContactPickResult(result, selectedMember.getObjectId(), callback);
    }

    /** The presenter, for the callbacks of this package. */
    TransactionPresenter getTransactionPresenter() {
        return (TransactionPresenter) presenter;
    }

    private void refreshView() {
        if (transactionAdapter != null) {
            transactionAdapter.refresh();
        }
    }

    // Action type 30 keeps folders of type 5, every other action type keeps folders of type 0
    private static Boolean matchesFilter(Transaction transaction, Folder folder) {
        int actionType = folder.getType();
        int flowType = transaction.getActionType();
        if (flowType == 30) {
            return actionType == 5;
        }
        return actionType == 0;
    }

    private void clearSelection(DialogInterface dialog, int which) {
        // Clearing passes null to showUpdatedIds.
        showUpdatedIds(null);
    }

    @Override
    public void showTransactionData(CreateMeetRequest result, List<TimeSlot> timeSlot, UserBinder binder,
                                    boolean needPassword, boolean shareSchedule, List<ContactInfo> list, boolean isShowZoom) {

    }

    @Override
    public void showConflictError() {

    }

    @Override
    public void showDialog() {
        super.showDialog();
        // Attachments are fetched only when both the workflow type and the flow's action type are
        // 30.
        if (getWorkflowType() == 30) {
            if (flow.getActionType() == 30) presenter.fetchFlowAttachments();
        }
    }

    @Override
    public void hideLoading() {
        // While the app is in the background this returns without ending the loading state or
        // showing the alert.
        if (!Foreground.getInstance().isAppInForeground()) return;
        // Flow state 300 replaces the normal end of loading with an alert whose only button closes
        // the page.
        if (flow.getState() == 300) {
            showAlertDialog();
        } else {
            super.hideLoading();
        }
    }

    public void showAlertDialog() {
        if (getHostActivity() == null) {
            return;
        }
        MXAlertDialog.showMessageWithPositive(getContext(),
                getString(R.string.flow_state_alert_message), R.string.flow_state_alert_button,
                this::onAlertConfirmed);
    }

    @Override
    public boolean allowFileAddition() {
        return hasAddFileControl();
    }

    @Override
    public void onFileSelected(final Transaction.TransactionStep member) {
        selectedMember = member;

        // The board is built only to test its type from the flow key; external sharing needs a
        // type-one-hundred board and a creator with user type 0.
        final Board board = new Board();
        board.setBinderId(flow.getKey());
        final boolean canShareExternal = board.isTypeOneHundred() && flow.getCreator().getUserType() == 0;
        final boolean canViewSharedMeet = flow.getActionType() != 75 &&
                flow.getActionType() != 78;
        final boolean canSelectNobody = !WorkflowUtil.isTerminalAction(flow);

        final List<Transaction.TransactionStep> restricts = new ArrayList<>();
        // Action type 50 passes every step's assignee, and action type 30 passes uploader or
        // reviewer steps depending on the chosen step. Any other type passes an empty list.
        if (flow.getActionType() == 50) {
            restricts.addAll(((Transaction) flow).getSteps());
        } else if (flow.getActionType() == 30) {
            if (ActionStepsKt.isUploaderStep(member)) {
                restricts.addAll(ActionStepsKt.getUploaderSteps(flow));
            } else {
                restricts.addAll(ActionStepsKt.getReviewerSteps(flow));
            }
        }

        final ArrayList<String> restrictIds = new ArrayList<>();
        for (Transaction.TransactionStep restriction : restricts) {
            // Each step adds its assignee's unique id; duplicates are kept as they come.
            restrictIds.add(restriction.getAssignee().getUniqueId());
        }

        final Intent intent = BinderActionUtil.createReassignIntentForAssignee(requireActivity(),
                member.getObjectId(), member.getAssignee(), canShareExternal, canViewSharedMeet, canSelectNobody,
                restrictIds);

        pickerLauncher.launch(intent);
    }

    @Override
    public void onSwipe() {
        new AlertDialogBuilder(requireContext())
                .setTitle(R.string.clear_title)
                .setMessage(R.string.clear_message)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.clear_button, this::clearSelection)
                .show();
    }

    @Override
    public void onGetMore() {
        // Closes the pending submit-steps dialog if one is showing and drops the reference, so a
        // second call does nothing.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onFilesChanged(final List<Transaction.TransactionStep> members) {
        // The dialog is kept in the field so onGetMore can dismiss it; a later call overwrites the
        // reference.
        dialog = new AlertDialogBuilder(requireContext())
                .setTitle(R.string.submit_steps_title)
                .setMessage(R.string.submit_steps_message)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.submit_steps_button, (dialog, which) -> onMembersChosen(members, dialog, which))
                .show();
    }

    @Override
    public void onStepRefresh(Transaction.TransactionStep member, ResultCallback<Void> res) {
    }

    private void onMembersChosen(final List<Transaction.TransactionStep> members,
                                 DialogInterface dialog, int which) {
        // Step ids keep the order of members. The submit is skipped when there is no presenter.
        List<String> stepIds = new ArrayList<>();
        for (Transaction.TransactionStep member : members) {
            stepIds.add(member.getId());
        }

        if (presenter != null) {
            ((TransactionPresenter) presenter).submitSteps(stepIds);
        }
    }

    private void onAlertConfirmed() {
        close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the ActionStep factory stores BinderTransactionVO and binderId. The FeedEntry
        // factory stores BinderFlowVO, which this method does not read, so for that path flow is
        // left as the superclass set it.
        if (getArguments().containsKey("BinderTransactionVO")) {
            flow = ((BinderTransactionVO) ParcelUtils.unwrap(getArguments().getParcelable("BinderTransactionVO")))
                    .toBinderTransaction();
        }
        String binderId = null;
        if (getArguments().containsKey("binderId")) {
            binderId = getArguments().getString("binderId");
        }
        // With a binder id, this builds the attachment controller and looks up a ChatController
        // cached for that binder under "ChatController". It takes chat permissions from that
        // controller only if one is cached, then gives the id to the presenter.
        if (binderId != null) {
            attachmentHelper = new SignFlowController(this, permissionRequester, this, this, binderId);
            chatController = (ChatController) ValueCache.getInstance().get(binderId, "ChatController");
            if (chatController != null) {
                chatPermission = chatController.getChatHelper();
            }
            presenter.setBinderId(binderId);
        }

        // Registering here and removing in onDestroy limits onProgress callbacks to the fragment's
        // lifetime.
        ProcessingManager.getInstance().addListener(this);
        // a page opened from its flow entry keeps the transaction that the entry gave the presenter
        if (flow != null) {
            ((TransactionPresenter) presenter).setBaseObject((Transaction) flow);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the current binder id that showFeed set.
        CurrentBinderHolder.getInstance().setBinderId(null);
        ProcessingManager.getInstance().removeListener(this);
    }

    public static FlowDetailFragment newInstance(FeedEntry feedEntry) {
        FlowDetailFragment fragment = new FlowDetailFragment();
        BinderFlowVO flowDetail = new BinderFlowVO();
        flowDetail.copyFrom(feedEntry);
        Bundle args = new Bundle();
        args.putParcelable("BinderFlowVO", ParcelUtils.wrap(flowDetail));
        // A page built from a feed entry opens with the keyboard hidden.
        args.putBoolean("arg_flow_detail_show_keyboard", false);
        fragment.setArguments(args);
        return fragment;
    }

    public static FlowDetailFragment newInstance(ActionStep transaction, boolean showToolbar) {
        FlowDetailFragment fragment = new FlowDetailFragment();
        BinderTransactionVO transactionVO = new BinderTransactionVO();
        transactionVO.copyFrom(transaction);
        Bundle args = new Bundle();
        args.putParcelable("BinderTransactionVO", ParcelUtils.wrap(transactionVO));
        // The step's key becomes the binderId that onCreate reads back.
        args.putString("binderId", transaction.getKey());
        args.putBoolean("show_toolbar", showToolbar);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void showFeed(FeedEntry feedEntry) {
        if (feedEntry != null) {
            // The entry's base object is cast to Transaction and its key becomes the current
            // binder before super.showFeed runs. The presenter's binder callbacks are cleared only
            // after that.
            flow = (Transaction) feedEntry.getBaseObject();
            CurrentBinderHolder.getInstance().setBinderId(flow.getKey());
        }
        super.showFeed(feedEntry);
        if (presenter != null) {
            ((TransactionPresenter) presenter).clearBinderCallbacks();
        }
    }

    @Override
    public void showTransactionObject(Transaction transactionView) {
        if (transactionView != null) {
            // Shows only the references whose folders pass matchesFilter for this transaction; a
            // null transaction leaves the list untouched.
            showAttachments(transactionView.getReferences((folder) -> matchesFilter(transactionView, folder)));
        }
    }

    @Override
    protected void onExtraMenuAction(MenuItem menuItem, ChatItem mxObject) {
        if (mxObject == null) {
            return;
        }
        // Menu item 1034 deletes the feed's transaction reference. Other items are
        // ignored.
        if (menuItem.getItemId() == 1034) {
            if (presenter != null) {
                ((TransactionPresenter) presenter).deleteAttachment(mxObject.getFeed().getTransactionReference());
            }
        }
    }

    @Override
    public void onProgress(int progress, int total, int status) {
        // Posting to the main looper runs refreshView on the UI thread whichever thread reports
        // progress. The counts themselves are ignored.
        new Handler(Looper.getMainLooper()).post(this::refreshView);
    }

    @Override
    protected TransactionProgressHolder createPresenter() {
        // The header view takes the feed list's layout params (its full width) and is not attached
        // here (the list adds it). The same holder is kept in transactionAdapter and returned as the presenter.
        android.view.View rootView = LayoutInflater.from(getHostActivity()).inflate(
                R.layout.flow_detail_holder, recyclerView, false);
        transactionAdapter = new TransactionProgressHolder(getContext(), rootView,
                this, this, isStartedFromTag());
        transactionAdapter.setHost(this);
        return (TransactionProgressHolder) transactionAdapter;
    }
}
