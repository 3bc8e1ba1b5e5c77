/*
 * Shows a list of action items (signatures, transactions and tasks) in a RecyclerView, with an
 * optional guide row on top. setItems copies the given list and, unless the guide was dismissed,
 * puts a placeholder first. getItemViewType and onCreateViewHolder split rows into the guide
 * layout and the item layout. onBindViewHolder sends each item row, by its item type, to one of
 * three bind methods. A row's click opens its binder through AppContext.openBinder with a callback
 * object that holds this adapter, so that object can later show the not-found dialog or reach the
 * listener field.
 */
package app.actionitems;

import app.interactor.AppContext;
import app.res.R;

import app.dialog.AlertDialogBuilder;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator;
import com.belrazo.binder.ui.util.DialogUtils;

import app.media2.BinderActionUtil;
import app.media2.BinderUtil;
import app.media2.DateTimeUtils;
import app.media2.PreferenceStore;

import app.feed.action.EntityIcons;
import app.feed.action.HandlerProvider;
import app.feed.action.IconType;

import app.interactor.MyProfileInteractorImpl;

import app.model2.SignDocument;
import app.model2.Todo;
import app.model2.Transaction;
import app.model2.UserBinder;

import theme.ColorUtils;

import app.analytics.AnalyticsTracker;

import app.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

class ActionItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows in display order, including the guide placeholder at index 0 while it is shown; the
     * list object is never replaced, only cleared, refilled or trimmed.
     */
    public List<UserBinder> items = new ArrayList<>();
    /**
     * Package-private so TaskChatListener can reach it through TaskCallback.adapter; it stays null
     * until setListener is called, and then a finished transaction flow does nothing.
     */
    ItemListener listener;
    private Context context;

    public ActionItemsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Clears and refills the stored list, so later changes to the caller's list don't show here
     * and repeated calls never stack guide rows. The stored "show_guide_message" flag turns true
     * once the guide is dismissed (see onDismissGuide); while it is false a fresh UserBinder goes
     * in at index 0 for the guide row, pushing every real item down by one.
     */
    public void setItems(List<UserBinder> items) {
        this.items.clear();
        this.items.addAll(items);

        boolean showGuide = (boolean) PreferenceStore.get(context, "show_guide_message", false);

        if (!showGuide) {
            this.items.add(0, new UserBinder());
        }

        notifyDataSetChanged();
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Items with an empty id get view type 1, the guide row, and all others get type 2;
        // onCreateViewHolder keys on the same two numbers.
        UserBinder item = items.get(position);
        if (StringUtils.isEmpty(item.getId())) {
            return 1;
        }

        return 2;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The guide row carries no data, so only item rows read the position.
        if (holder instanceof IconViewHolder) {
            bindIconHolder((IconViewHolder) holder);
        } else if (holder instanceof ItemViewHolder) {
            UserBinder binder = items.get(position);
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // The detail line is a fixed prefix character followed by the formatted display name
            // of the binder.
            itemHolder.detailText.setText("\u30fb" + context.getString(R.string.detail_format, BinderUtil.getDisplayName(binder)));
            // The >= test counts an item updated at exactly the user's last action-access time as
            // new: updated 1000 vs accessed 1000 shows the badge, 999 hides it. INVISIBLE keeps
            // the badge's layout space.
            if (binder.getUpdatedTime() >= MyProfileInteractorImpl.getInstance().getCurrentUser().getActionAccessedTime()) {
                itemHolder.newBadge.setVisibility(View.VISIBLE);
            } else {
                itemHolder.newBadge.setVisibility(View.INVISIBLE);
            }

            itemHolder.workflowIndicator.setVisibility(binder.isBoardType100() ? View.VISIBLE : View.GONE);
            // Any item type other than "signature" or "transaction" falls through to the task
            // layout.
            if (binder.getItemType().equals("signature")) {
                bindSignatureHolder(holder, binder);
            } else if (binder.getItemType().equals("transaction")) {
                bindTransactionHolder(holder, binder);
            } else {
                bindTaskHolder(holder, binder);
            }

            // Every row is rebound after this class's notifyDataSetChanged calls, so only the
            // current last row hides its divider, and a reused holder gets the divider back on the
            // else branch.
            if (position == getItemCount() - 1) {
                itemHolder.divider.setVisibility(View.GONE);
            } else {
                itemHolder.divider.setVisibility(View.VISIBLE);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 inflates the guide layout; every other value, in practice type 2, inflates the
        // item layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_action_guide, parent, false);
            return new IconViewHolder(view);
        }

        View view = LayoutInflater.from(context).inflate(R.layout.item_action, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * Used by transaction rows. Boards of type 100 open with chat id 0 instead of the feed
     * sequence; TaskCallback then handles the outcome.
     */
    private void openItemChat(UserBinder binder) {
        String binderId = binder.getBoardId();
        long chatId = binder.isBoardType100() ? 0L : binder.getFeedSequence();
        AppContext.openBinder(binderId, chatId, new TaskCallback(this, binder));
    }

    /**
     * Package-private so SignatureCallback, TaskCallback and TransactionCallback can show it when
     * opening a binder fails with the not-found error.
     */
    final void showNotFoundDialog() {
        new AlertDialogBuilder(context)
            .setTitle(R.string.dialog_not_found_title)
            .setMessage(R.string.dialog_not_found_message)
            .setNegativeButton(R.string.dialog_ok, null)
            .show();
    }

    private void bindIconHolder(IconViewHolder holder) {
        // The white tint applies only on API 29 or later in dark mode; the else branch clears it
        // so a recycled holder doesn't keep a tint from an earlier bind.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DialogUtils.isDarkMode(context)) {
            holder.icon.setColorFilter(Color.WHITE);
        } else {
            holder.icon.setColorFilter(null);
        }

        // Tapping the guide icon dismisses the guide and stores that choice.
        holder.icon.setOnClickListener(view -> onDismissGuide(view));
    }

    private void bindTaskHolder(RecyclerView.ViewHolder holder, UserBinder binder) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;

        itemHolder.typeIcon.setImageResource(R.drawable.ic_todo);

        Todo todo = new Todo();
        todo.setBinderId(binder.getInnerBoardId());
        todo.setItemId(binder.getItemId());

        // A due date of 0 never counts as overdue and shows the due label; a positive date that
        // DateTimeUtils judges before tomorrow shows the overdue label.
        if (todo.getDueDate() > 0L && DateTimeUtils.isBeforeTomorrow(todo.getDueDate())) {
            itemHolder.statusText.setText(R.string.todo_overdue);
        } else {
            itemHolder.statusText.setText(R.string.todo_due);
        }

        itemHolder.titleText.setText(todo.getName());

        itemHolder.dateText.setText(DateTimeUtils.formatDateWithYear(binder.getUpdatedTime()));

        holder.itemView.setOnClickListener(view -> onTaskClick(binder, todo, view));
    }

    private void bindSignatureHolder(RecyclerView.ViewHolder holder, UserBinder binder) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;

        itemHolder.typeIcon.setImageResource(R.drawable.ic_signature);

        SignDocument document = new SignDocument();
        document.setBinderId(binder.getInnerBoardId());
        document.setItemId(binder.getItemId());
        // Same due-date rule as task rows, with the signature strings.
        if (document.getDueDate() > 0L && DateTimeUtils.isBeforeTomorrow(document.getDueDate())) {
            itemHolder.statusText.setText(R.string.signature_overdue);
        } else {
            itemHolder.statusText.setText(R.string.signature_pending);
        }

        itemHolder.titleText.setText(document.getName());

        itemHolder.dateText.setText(DateTimeUtils.formatDateWithYear(binder.getUpdatedTime()));

        // Signature rows go through onSignatureClick and end in TransactionChatListener.
        holder.itemView.setOnClickListener(view -> onSignatureClick(binder, view));
    }

    private void bindTransactionHolder(RecyclerView.ViewHolder holder, UserBinder binder) {
        Transaction transaction = new Transaction();
        transaction.setBinderId(binder.getInnerBoardId());
        transaction.setItemId(binder.getItemId());

        ItemViewHolder itemHolder = (ItemViewHolder) holder;

        // When EntityIcons has a custom icon for this transaction it is loaded into the view;
        // otherwise a built-in drawable chosen by BinderActionUtil is set.
        if (EntityIcons.hasCustomIcon(transaction)) {
            EntityIcons.loadIcon(context, transaction, itemHolder.typeIcon, IconType.ACTION_ICON);
        } else {
            itemHolder.typeIcon.setImageResource(BinderActionUtil.getTransactionIconRes(transaction));
        }

        final String label = getTransactionLabel(transaction);

        itemHolder.statusText.setText(label);

        itemHolder.titleText.setText(transaction.getSubject());

        itemHolder.dateText.setText(DateTimeUtils.formatDateWithYear(binder.getUpdatedTime()));

        holder.itemView.setOnClickListener(view -> onTransactionClick(binder, view));
    }

    /**
     * Computes overdue once with the same rule as the other rows, then picks a string pair by
     * transaction type; e.g. type 20 with due date 0 gives payment_pending. Types not listed take
     * their text from the handler HandlerProvider returns, so the overdue flag plays no part
     * there.
     */
    private String getTransactionLabel(Transaction transaction) {
        final boolean overdue = transaction.getDueDate() > 0L && DateTimeUtils.isBeforeTomorrow(transaction.getDueDate());

        switch (transaction.getType()) {
            case 77:
                return context.getResources().getString(overdue ? R.string.attachment_overdue : R.string.attachment_pending);
            case 75:
                return context.getResources().getString(overdue ? R.string.acknowledge_overdue : R.string.signature_pending);
            case 20:
                return context.getResources().getString(overdue ? R.string.payment_overdue : R.string.payment_pending);
            case 10:
                return context.getResources().getString(overdue ? R.string.request_overdue : R.string.request_pending);
            case 50:
                return context.getResources().getString(overdue ? R.string.approval_overdue : R.string.approval_pending);
            default:
                return HandlerProvider.INSTANCE.forType(transaction.getType())
                        .forItem(context, transaction)
                        .getText();
        }
    }

    /**
     * Storing true stops setItems from adding the guide again; index 0 is removed because setItems
     * puts the guide there.
     */
    private void onDismissGuide(View view) {

        PreferenceStore.put(context, "show_guide_message", true);

        items.remove(0);
        notifyDataSetChanged();
    }

    private void onTaskClick(UserBinder userBinder, Todo todo, View view) {
        AppContext.openBinder(
            userBinder.getBoardId(),
            userBinder.isBoardType100() ? 0L : userBinder.getFeedSequence(),
            new SignatureCallback(this, userBinder, todo)
        );

        AnalyticsTracker.getInstance().track("action_items", "action_item");
    }

    /**
     * Success queues TransactionChatListener, which later asks the chat controller to open the
     * signature; the same analytics event as task rows is sent.
     */
    private void onSignatureClick(UserBinder userBinder, View view) {
        AppContext.openBinder(
            userBinder.getBoardId(),
            userBinder.isBoardType100() ? 0L : userBinder.getFeedSequence(),
            new TransactionCallback(this, userBinder)
        );
        AnalyticsTracker.getInstance().track("action_items", "action_item");
    }

    /**
     * Transaction rows send no analytics event, unlike the other two row kinds.
     */
    private void onTransactionClick(UserBinder userBinder, View view) {
        openItemChat(userBinder);
    }

    /**
     * Receives the selected item from TaskChatListener once a transaction row's binder has opened.
     */
    interface ItemListener {

        void onItemSelected(Transaction transaction);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView newBadge;

        private ImageView typeIcon;

        private TextView statusText;

        private TextView titleText;

        private TextView dateText;

        private TextView detailText;

        private View divider;

        private ImageView checkIcon;

        private WorkFlowIndicator workflowIndicator;

        public ItemViewHolder(View view) {
            super(view);
            newBadge = view.findViewById(R.id.new_badge);
            typeIcon = view.findViewById(R.id.type_icon);
            statusText = view.findViewById(R.id.status_text);
            titleText = view.findViewById(R.id.title_text);
            dateText = view.findViewById(R.id.date_text);
            detailText = view.findViewById(R.id.detail_text);
            divider = view.findViewById(R.id.divider);

            checkIcon = view.findViewById(R.id.check_icon);
            // The check icon is tinted once per holder from the theme's iconColor attribute, as
            // the tint doesn't depend on the bound item.
            checkIcon.setColorFilter(ColorUtils.resolveColor(checkIcon, R.attr.iconColor));
            workflowIndicator = view.findViewById(R.id.workflow_indicator);
        }
    }

    class IconViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;

        public IconViewHolder(View view) {
            super(view);

            icon = view.findViewById(R.id.guide_icon);
        }
    }
}
