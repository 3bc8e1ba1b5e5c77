package app.meet2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.action2.FeedItemHolder;
import app.interactor.ResultCallback;
import app.model2.Folder;
import app.model2.Transaction;
import app.res.R;

import com.belrazo.binder.ui.action.ActionAttachmentUtils;
import com.belrazo.binder.ui.widget.TransactionProgressView;

import portal.data.HttpRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Header holder of a transaction flow page: the steps container, the attached files, the progress
 * ring with its status text, and the action area with a button per action of the selected step.
 * Subclasses lay out the steps in refresh(); the step buttons report to the Listener (a form's fill
 * button opens the form, a file request's upload button its upload screen).
 */
public abstract class TransactionAdapter extends FeedItemHolder<Transaction> {

    /** What the holder reports back to its page. */
    public interface Listener {
        void onFieldSubmitted(Transaction.TransactionStep step, Transaction.Action action, String value);

        void submitSelectedSteps(List<Transaction.TransactionStep> steps, Transaction.TransactionStep step, Transaction.Action action);

        void onStepRefresh(Transaction.TransactionStep step, ResultCallback<Void> finishCallback);

        void submitStepWithResult(Transaction.TransactionStep step, Transaction.Action action, int result, String text, String matchText);

        void onUpdateViewTime(ResultCallback<Void> callback);

        void onLaunchWebApp(Transaction.TransactionStep step, Transaction.Action action, int stepStatus, HttpRequest request);

        boolean allowFileAddition();
    }

    protected final Listener transactionListener;
    protected final boolean startedFromTag;
    protected Fragment host;
    protected Transaction transaction;
    protected List<Folder> attachments = new ArrayList<>();

    protected ViewGroup container;
    /** The attached files, one row each, under the steps. */
    protected LinearLayout attachmentList;
    protected TextView statusText;
    protected TransactionProgressView progressView;
    protected ViewGroup actionLayout;
    protected Chronometer actionView;
    protected TextView hintView;
    protected View footerView;
    /** True while an action of the selected step is running. */
    protected boolean readyToAct;

    public TransactionAdapter(Context context, View root, ItemActionListener itemAction, Listener listener,
                              boolean startedFromTag) {
        super(context, root, itemAction);
        this.transactionListener = listener;
        this.startedFromTag = startedFromTag;
        container = root.findViewById(R.id.steps_container);
        attachmentList = root.findViewById(R.id.attachment_list);
        statusText = root.findViewById(R.id.tv_transaction_status);
        progressView = root.findViewById(R.id.transaction_progress);
        actionLayout = root.findViewById(R.id.action_layout);
        actionView = root.findViewById(R.id.action_running);
        hintView = root.findViewById(R.id.action_hint);
        footerView = root.findViewById(R.id.transaction_footer);
    }

    /** Lays out the steps, the progress and the actions from the transaction. */
    public abstract void refresh();

    public void setHost(Fragment host) {
        this.host = host;
    }

    /** The flow the holder shows; it is redrawn at once. */
    public void setBaseObject(Transaction transaction) {
        setItem(transaction);
    }

    /** The page hands the holder its flow as the item (AbsFlowDetailsFragment.showFeed, showItem). */
    @Override
    public void setItem(Transaction transaction) {
        super.setItem(transaction);
        this.transaction = transaction;
        redraw();
    }

    public void setAttachments(List<Folder> attachments) {
        this.attachments = attachments != null ? attachments : new ArrayList<>();
        redraw();
    }

    /** The list binds the header: it is redrawn from the transaction. */
    @Override
    public void bindInfo(int position) {
        super.bindInfo(position);
        redraw();
    }

    public void notifyDataChanged() {
        redraw();
    }

    /** The steps with these sequence numbers changed; the holder is redrawn from the transaction. */
    public void updateItems(List<Long> sequences) {
        redraw();
    }

    /** The steps with these sequence numbers were removed; the holder is redrawn from the transaction. */
    public void removeItems(List<Long> sequences) {
        redraw();
    }

    /** Redraws once a transaction is set: the steps, then a row for each attached file. */
    private void redraw() {
        if (transaction != null) {
            if (attachmentList != null) {
                attachmentList.setVisibility(View.VISIBLE);
            }
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
            refresh();
            if (attachmentList != null) {
                attachmentList.removeAllViews();
                for (Folder attachment : attachments) {
                    ActionAttachmentUtils.bindAttachments(attachment, context, attachmentList, listener);
                }
            }
        }
    }

    /** Shows only the unavailable text: the steps, the files, the progress and the actions are hidden. */
    protected void showUnavailable() {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
        if (attachmentList != null) {
            attachmentList.setVisibility(View.GONE);
        }
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        if (actionLayout != null) {
            actionLayout.setVisibility(View.GONE);
        }
        if (statusText != null) {
            statusText.setText(R.string.unavailable_message);
        }
    }

    /**
     * Adds a button per action of the step to the action area; a click submits the step with that
     * action. The buttons are disabled when enabled is false.
     */
    protected void bindStepAction(final Transaction transaction, final Transaction.TransactionStep step, boolean enabled) {
        if (actionLayout == null) {
            return;
        }
        for (int i = actionLayout.getChildCount() - 1; i >= 0; i--) {
            if (actionLayout.getChildAt(i) instanceof Button) {
                actionLayout.removeViewAt(i);
            }
        }
        for (final Transaction.Action action : step.getActions()) {
            Button button = new Button(context);
            button.setText(!TextUtils.isEmpty(action.displayName) ? action.displayName : action.fallbackLabel);
            button.setEnabled(enabled);
            button.setOnClickListener(v -> onStepAction(step, action));
            actionLayout.addView(button);
        }
    }

    private void onStepAction(Transaction.TransactionStep step, Transaction.Action action) {
        // a form's step is done by the form page it opens (FormActivity), which submits the filled form
        if ("ACTION_TYPE_FILL_FORM".equals(action.getType()) && host != null) {
            host.startActivity(com.belrazo.binder.ui.form.FormActivity.IntentFactory.createIntent(context,
                    com.belrazo.binder.ui.form.FormViewType.FORM_FILLING, "", transaction, null, false, 100));
            return;
        }
        // a file request's upload step is done on its upload screen, which attaches the files and submits the step
        if ("ACTION_TYPE_UPLOAD".equals(action.getType()) && host != null) {
            com.belrazo.binder.ui.vo.BinderTransactionVO vo = new com.belrazo.binder.ui.vo.BinderTransactionVO();
            vo.copyFrom(transaction);
            android.os.Bundle args = new android.os.Bundle();
            args.putParcelable("BinderTransactionVO", parcel.ParcelUtils.wrap(vo));
            args.putLong("step.sequence", step.getSequence());
            args.putString("action.mId", action.id);
            args.putString("dest_binder_id", transaction.getBinderId());
            com.belrazo.binder.ui.util.UiUtils.startStackWithFragment(host.requireActivity(), com.belrazo.binder.ui.common.MXStackActivity.class,
                    app.filerequest.FileRequestUploadFilesFragment.class.getName(), args);
            return;
        }
        if (transactionListener != null) {
            transactionListener.submitStepWithResult(step, action, -1, null, null);
        }
    }
}
