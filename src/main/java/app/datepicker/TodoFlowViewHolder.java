package app.datepicker;

import app.interactor.AppContext;
import android.view.Menu;

import app.res.R;

import app.util.AppLifecycle;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import app.action2.FeedItemHolder;
import app.media2.BinderActionUtil;
import app.media2.BinderUtil;
import app.media2.DisplayNames;
import app.media2.RelativeDateFormatter;
import app.contact.ContactInfo;
import app.chat2.TransactionItemViews;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.Folder;
import app.model2.Team;
import app.model2.Todo;
import app.model2.User;
import app.model2.WorkflowRole;
import app.model2.WorkflowStep;
import steps.ui.TransactionStepViews;

import com.belrazo.binder.ui.action.ActionAttachmentUtils;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.ProcessingView;
import com.belrazo.mepsdk.contact.TeamMemberListActivity;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import richtext.RichTextItem;
import theme.ColorUtils;
import parcel.ParcelUtils;

import java.util.List;
import java.util.Map;

/**
 * Clicks on the action button are handled here; any other view routed to onClick goes to the
 * superclass handler.
 */
public class TodoFlowViewHolder extends FeedItemHolder<Todo> implements View.OnClickListener {

    private static final String TAG = "TodoFlowViewHolder";

    /**
     * Preview modes, stored in position from the "workflow_preview_type" extra. The two preview
     * values hide the reassign menu and make resolveAssigneeName take role names from the extras.
     */
    private static final int PREVIEW_WITHOUT_ASSIGNED_ROLES = 100;
    private static final int PREVIEW_WITH_ASSIGNED_ROLES = 101;
    private static final int NORMAL = 102;

    private TextView titleView;
    private FlexibleRichTextView descriptionView;
    private TextView statusLabel;
    private TextView assigneeLabel;
    private ImageView iconView;
    private TextView reminderView;
    private TextView dueView;
    private ViewGroup membersContainer;
    private LinearLayout listLayout;

    private Button actionButton;
    private TextView hintView;

    private View progressOverlay;

    private ProcessingView processingView;

    private LinearLayout infoContainer;
    private TextView statusView;

    /**
     * Kept for resolveAssigneeName, which reads the "workflow_assigned_roles" or
     * "workflow_role_labels" map from it in the two preview modes.
     */
    private Bundle extras;

    /**
     * True from a button tap until setCompleted, showHint or a hint-clearing rebind resets it;
     * while true, bindTask keeps the processing view up instead of the button.
     */
    private boolean submitted = false;
    /**
     * Set by showHint and cleared by the delayed 101 message or by the next bindTask that reaches
     * the hint branch.
     */
    private boolean hintShown = false;

    /**
     * Reset near the start of bindTask, raised by any branch that shows the button overlay and by
     * showReminder, and applied to spacer only at the end of bindTask.
     */
    private boolean spacerVisible = false;
    private Space spacer;

    /**
     * Public entry point; it always builds a top-level holder (isChild false).
     */
    public TodoFlowViewHolder(Context context, View view, ItemActionListener listener,
                              Bundle extras) {
        this(context, view, listener, false, extras);
    }

    /**
     * Looks up every card view once. descriptionView is the only one checked for null; the rest
     * are used directly, so the layout must contain them.
     */
    private TodoFlowViewHolder(Context context, View view, ItemActionListener listener,
                               boolean isChild, Bundle extras) {
        super(context, view, listener, isChild);
        statusLabel = (TextView) view.findViewById(R.id.tv_label);
        assigneeLabel = (TextView) view.findViewById(R.id.tv_assignee_label);
        iconView = (ImageView) view.findViewById(R.id.iv_icon);
        titleView = (TextView) view.findViewById(R.id.tv_name);
        descriptionView = (FlexibleRichTextView) view.findViewById(R.id.tv_desc);
        if (descriptionView != null) {
            descriptionView.setImgClickable(true);
            descriptionView.setTextColor(ColorUtils.resolveColor(descriptionView, R.attr.item_tv_color_primary));
            // The rich text is laid out to the screen width minus 32 dp of side space, so images
            // and wrapping fit the card.
            descriptionView.setContentWidth((int) UiUtils.getScreenSize(this.context).width -
                    UiUtils.dpToPx(context, 32.0f));
            // Taps on text, images and rich items are ignored. A long press is forwarded to the
            // card's root view (the constructor's view), so the card's own long-press handling
            // runs even over the description.
            descriptionView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
                @Override
                public void onViewClick(View view) {

                }

                @Override
                public void onImageClick(ImageView imageView) {

                }

                @Override
                public void onRichItemClick(RichTextItem clickItem) {

                }

                @Override
                public boolean onViewLongClick(View clickedView) {
                    if (view != null) {
                        view.performLongClick();
                    }
                    return true;
                }

                @Override
                public void onTextClick(View view) {

                }
            });
            // Plain long clicks on the description view are forwarded to the root view the same
            // way.
            descriptionView.setOnLongClickListener(v -> onViewLongClick(view, v));
        }
        dueView = (TextView) view.findViewById(R.id.tv_due_date);
        membersContainer = (ViewGroup) view.findViewById(R.id.ll_assignee_container);
        listLayout = (LinearLayout) view.findViewById(R.id.ll_assignee);

        actionButton = (Button) view.findViewById(R.id.btn_action);
        actionButton.setOnClickListener(this);

        hintView = (TextView) view.findViewById(R.id.tv_hint);
        // The hint is styled once here as a red pill with the cancelled text; showHint and
        // bindTask only change its visibility afterwards.
        hintView.setTextColor(this.context.getResources().getColor(R.color.avatar_border));
        hintView.setText(this.context.getString(R.string.Cancelled));
        hintView.setBackgroundResource(R.drawable.round_bg_red);

        reminderView = (TextView) view.findViewById(R.id.tv_reminder);

        progressOverlay = view.findViewById(R.id.fl_progress_overlay);

        processingView = (ProcessingView) view.findViewById(R.id.processing_view);

        infoContainer = (LinearLayout) view.findViewById(R.id.card_info_container);

        statusView = (TextView) view.findViewById(R.id.tv_status);

        spacer = (Space) view.findViewById(R.id.spacer);

        this.extras = extras;
        // Without extras, or without the key, position keeps its inherited value; with extras but
        // no key it becomes NORMAL.
        if (null != extras) {
            position = extras.getInt("workflow_preview_type", NORMAL);
        }

        Log.d(TAG, "TodoFlowViewHolder: mPreviewType={}", position);
    }

    /**
     * Adds the attachment views of one folder to listLayout. showMembers clears listLayout before
     * calling this per folder, so rebinds do not stack entries.
     */
    private void bindAssignee(Folder folder) {
        ActionAttachmentUtils.bindAttachments(folder, context, listLayout, listener);
    }

    /**
     * Decides, for bindTask's default branch, whether the action button and its overlay show.
     * Checks run in order: cancelled hides; no workflow step and blocked hides; a workflow step
     * whose assignee is set but is not the current user hides; a linked count of 30 hides. A
     * workflow step with no assignee passes the third check.
     */
    private boolean canShowAction() {
        if (item.isCancelled()) {
            return false;
        }
        if (item.getWorkflowStep() == null && isBlocked()) {
            return false;
        }
        if (item.getWorkflowStep() != null && item.getAssignee() != null) {
            if (!TransactionStepViews.isAssigneeMe(item.getAssignee())) {
                return false;
            }
        }
        if (getLinkedCount() == 30) {
            return false;
        }
        return true;
    }

    /**
     * Opens the member list of a team assignee; wired to the arrow indicator of the contact card.
     */
    private void openMemberList(Team team, View view) {
        context.startActivity(TeamMemberListActivity.createIntent(context, team));
    }

    /**
     * Casts to BoardCollaborator, so it is only wired on fillAssigneeCard's owner-collaborator
     * branch, where that cast holds.
     */
    private void openAssigneeList(Entity collaborator, View view) {
        context.startActivity(TeamMemberListActivity.createIntent(context, ((BoardCollaborator) collaborator).getPermissions()));
    }

    /**
     * Item 2022 is the reassign entry added by showPopupMenu. On the first step it calls
     * onNotifyFailed, otherwise onRefresh; with no listener nothing happens. Every item returns
     * true, so the click is always consumed.
     */
    private boolean onActionMenuItem(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case 2022:
                if (isFirstStep()) {
                    if (listener != null) {
                        listener.onNotifyFailed();
                    }
                } else {
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }

                return true;
            default:
                break;
        }
        return true;
    }

    private void showPopupMenu(ImageView anchor, View view) {
        // A one-entry menu anchored to the card's more icon; its only item is handled by
        // onActionMenuItem.
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.getMenu().add(Menu.NONE, 2022, Menu.NONE, R.string.reassign_task);
        popupMenu.setOnMenuItemClickListener(this::onActionMenuItem);
        popupMenu.show();
    }

    /**
     * Static so it can serve as a lambda target in the constructor; it always returns true to
     * consume the long press.
     */
    private static boolean onViewLongClick(View parent, View view) {
        if (null != parent) {
            parent.performLongClick();
        }
        return true;
    }

    /**
     * Hides the due label when the due time is zero or negative. A completed task shows a
     * formatted date in secondary colour, worded one way in NORMAL mode and another in the preview
     * modes. An open task shows a relative label, and its colour depends on cancellation and the
     * overdue rule below.
     */
    private void updateDueDate(Todo item) {
        long due = item.getDueDate();
        if (dueView != null) {
            dueView.setVisibility(due > 0 ? View.VISIBLE : View.GONE);
            if (due > 0) {
                if (this.item.isCompleted()) {
                    dueView.setTextColor(ColorUtils.resolveColor(dueView, R.attr.item_tv_color_secondary));
                    if (position == NORMAL) {
                        dueView.setText(context.getResources().getString(R.string.Received_date_with_format, RelativeDateFormatter.formatTodayOrDateTime(due)));
                    } else {
                        dueView.setText(context.getResources().getString(R.string.Email_sending, RelativeDateFormatter.formatTodayOrDateTime(due)));
                    }
                } else {
                    dueView.setText(RelativeDateFormatter.formatRelativeLabel(context, due, item.isCancelled()));

                    if (!item.isCancelled()) {
                        // A due date is painted overdue when it is today, or when it is already
                        // before the current time.
                        if (RelativeDateFormatter.isToday(due)) {
                            dueView.setTextColor(ContextCompat.getColor(context, R.color.due_date_overdue));
                        } else {
                            // Reached only for dates not on today, so past dates here are earlier
                            // days: a date two days back is painted overdue, while a date tomorrow
                            // keeps the secondary colour.
                            if (due < System.currentTimeMillis()) {
                                dueView.setTextColor(ContextCompat.getColor(context, R.color.due_date_overdue));
                            } else {
                                dueView.setTextColor(ColorUtils.resolveColor(dueView, R.attr.item_tv_color_secondary));
                            }
                        }
                    } else {
                        dueView.setTextColor(ColorUtils.resolveColor(dueView, R.attr.item_tv_color_secondary));
                    }
                }
            }
        }
    }

    /**
     * Rebuilds infoContainer with a single contact card on every call. The read-only layout is
     * used when the task is cancelled, completed, has a linked count of 30 or its step status is
     * 50; otherwise the assignable layout is used and canReassignTask becomes true.
     */
    protected void fillAssigneeCard(Entity assignee, String preferredName, boolean isRunBook) {
        this.infoContainer.removeAllViews();
        int irStatus = 0;
        WorkflowStep flowStep = item.getWorkflowStep();
        if (flowStep != null) {
            irStatus = flowStep.getStatus();
        }

        View cardView;
        boolean canReassignTask = false;
        if (item.isCancelled() || item.isCompleted() || getLinkedCount() == 30 || irStatus == 50) {
            cardView = LayoutInflater.from(context).inflate(R.layout.layout_contact_card, null, false);
        } else {
            cardView = LayoutInflater.from(context).inflate(R.layout.layout_contact_assignable_card, null, false);
            canReassignTask = true;
        }
        this.infoContainer.addView(cardView);
        View divide = cardView.findViewById(R.id.divider);
        if (divide != null) {
            divide.setVisibility(View.GONE);
        }

        MXCoverView coverView = cardView.findViewById(R.id.mx_cover_view);
        // Provisional alpha; it is set again at the end once the disabled checks are known.
        coverView.setAlpha(canReassignTask ? 1.0f : 0.6f);

        TextView contactNameView = cardView.findViewById(R.id.tv_contact_name);
        TextView contactTitleView = cardView.findViewById(R.id.tv_contact_title);

        TextView assignee1View = cardView.findViewById(R.id.tv_contact_status);
        TextView assignee2View = cardView.findViewById(R.id.tv_contact_disabled_text);

        ImageView moreAction = cardView.findViewById(R.id.iv_more);
        ImageView privateContact = cardView.findViewById(R.id.iv_private_icon);
        ImageView indicator = cardView.findViewById(R.id.iv_arrow);

        contactNameView.setText(preferredName);

        coverView.setVisibility(View.VISIBLE);
        privateContact.setVisibility(View.GONE);
        indicator.setVisibility(View.GONE);
        contactTitleView.setVisibility(View.GONE);

        // The cover is chosen in a fixed order: Team, owner collaborator, the isRunBook flag,
        // User, then a blank User. A Team assignee takes the first branch even when isRunBook is
        // true.
        if (assignee instanceof Team) {
            CoverLoader.loadContactCover(coverView, (Team) assignee);
            Team team = (Team) assignee;
            privateContact.setVisibility(AppLifecycle.isExternalTeam(team) ? View.VISIBLE : View.GONE);
            indicator.setVisibility(View.VISIBLE);
            indicator.setOnClickListener(v -> openMemberList((Team) assignee, v));
        } else if (assignee instanceof BoardCollaborator && ((BoardCollaborator) assignee).isOwner()) {
            CoverLoader.loadUserCover(coverView, (BoardCollaborator) assignee);
            indicator.setVisibility(View.VISIBLE);
            indicator.setOnClickListener(v -> openAssigneeList(assignee, v));
            privateContact.setVisibility(AppLifecycle.isExternalTeam(
                    ((BoardCollaborator) assignee).getPermissions()) ? View.VISIBLE : View.GONE);
        } else if (isRunBook) {
            // For a role name without a concrete member, a WorkflowRole built from the display
            // name supplies the cover.
            CoverLoader.loadResourceCover(coverView, new WorkflowRole("",preferredName, null));
        } else if (assignee instanceof User) {
            CoverLoader.loadItemCover(coverView, (User) assignee, false);
            contactTitleView.setVisibility(((User) assignee).isMyself2() ? View.VISIBLE : View.GONE);
            privateContact.setVisibility(AppLifecycle.isExternalUser((User) assignee) ? View.VISIBLE : View.GONE);
        } else {
            CoverLoader.loadItemCover(coverView, new User(), false);
        }

        Board binder = new Board();
        binder.setObjectId(item.getBinderId());

        boolean isDisabled = false;
        // The more icon, and with it the reassign menu, appears only outside the two preview modes
        // and only when canReassign allows it.
        if (position != PREVIEW_WITHOUT_ASSIGNED_ROLES && position != PREVIEW_WITH_ASSIGNED_ROLES
                && canReassign()) {
            moreAction.setVisibility(View.VISIBLE);
            moreAction.setImageResource(R.drawable.ic_more);
            moreAction.setOnClickListener(v -> showPopupMenu(moreAction, v));
        } else {
            moreAction.setVisibility(View.GONE);
        }

        // Falls back to 0 when the theme lacks the attribute; the pending and disabled branches
        // below replace it with other colours.
        int themeColor = ColorUtils.resolveColorOrDefault(context, R.attr.item_action_btn_color, 0);
        int grayColor = context.getResources().getColor(R.color.card_label_grey);

        // Status label, first match wins: an owner collaborator or team with zero members, then
        // cancelled, linked count 30, completed, step status 50, and otherwise a blue pending
        // label.
        if (((assignee instanceof BoardCollaborator && ((BoardCollaborator) assignee).isOwner() && ((BoardCollaborator) assignee).getPermissions().getTotalMembers() == 0)
                || (assignee instanceof Team && ((Team) assignee).getTotalMembers() == 0))) {
            int stringResId;
            boolean external = false;
            if (assignee instanceof BoardCollaborator) {
                external = ((BoardCollaborator) assignee).getPermissions().isExternal();
            } else if (assignee instanceof Team) {
                external = ((Team) assignee).isExternal();
            }
            if (external) {
                stringResId = R.plurals.GENERAL_external_binder_owner;
            } else {
                stringResId = R.plurals.GENERAL_binder_owner;
            }
            // Quantity 0 selects the zero form of the plural and also fills 0 into its format
            // argument.
            TransactionItemViews.applyFilledLabel(assignee1View, context.getResources().getQuantityString(stringResId, 0, 0), themeColor, grayColor);
        } else if (item.isCancelled()) { //if cancelled, show as cancelled
            TransactionItemViews.applyTintedLabel(assignee1View,
                    context.getResources().getString(R.string.Cancelled),
                    context.getResources().getColor(R.color.card_status_red));
        } else if (getLinkedCount() == 30) {
            TransactionItemViews.applyFilledLabel(assignee1View,
                    context.getResources().getString(R.string.Burned),
                    themeColor, grayColor);
        } else if (item.isCompleted()) {
            TransactionItemViews.applyFilledLabel(assignee1View,
                    context.getResources().getString(R.string.all_child_done_label),
                    themeColor, grayColor);
        } else if (irStatus == 50) {
            TransactionItemViews.applyFilledLabel(assignee1View,
                    context.getResources().getString(R.string.runbook_In_review),
                    themeColor, grayColor);
        } else {
            themeColor = ColorUtils.resolveColor(assignee1View, R.attr.item_tv_blue_color);
            TransactionItemViews.applyTintedLabel(assignee1View,
                    context.getResources().getString(R.string.pending_status),
                    themeColor);
        }

        // A deleted owner, or a User who is disabled or an external account, replaces the status
        // label with the disabled text and marks the card disabled. That dims the cover and
        // private icon to 0.6 and turns off the indicator.
        if ((assignee instanceof BoardCollaborator && ((BoardCollaborator) assignee).isOwner() && ((BoardCollaborator) assignee).isOwnerDeleted())) {
            assignee1View.setVisibility(View.GONE);
            assignee2View.setVisibility(View.VISIBLE);
            int stringResId;
            if (((BoardCollaborator) assignee).getPermissions().isExternal()) {
                stringResId = R.string.external_account_disabled;
            } else {
                stringResId = R.string.team_member_disabled;
            }
            assignee2View.setText(AppContext.getResourceString(stringResId));
            assignee2View.setTextColor(ColorUtils.resolveColor(assignee2View, R.attr.item_action_btn_color));
            contactNameView.setTextColor(ColorUtils.resolveColor(assignee2View, R.attr.item_action_btn_color));
            isDisabled = true;
        } else if (assignee instanceof User && (((User) assignee).isDisabled() || ((User) assignee).isExternalAccount())) {
            assignee1View.setVisibility(View.GONE);
            assignee2View.setVisibility(View.VISIBLE);

            String defaultValue = AppContext.getResourceString(R.string.account_disabled);
            // An external account shows the external-account text even if it is also disabled;
            // only non-external disabled users get the account-disabled text.
            String colleagueValue = ((User) assignee).isExternalAccount() ? AppContext.getResourceString(R.string.external_account) : defaultValue;
            assignee2View.setText(colleagueValue);
            themeColor = ColorUtils.resolveColor(assignee2View, R.attr.item_action_btn_color);
            assignee2View.setTextColor(themeColor);
            contactNameView.setTextColor(themeColor);
            isDisabled = true;
        } else {
            assignee1View.setVisibility(View.VISIBLE);
            assignee2View.setVisibility(View.GONE);
        }

        // Full opacity needs both the assignable layout and an enabled assignee. For example, a
        // pending task with a disabled user still shows at 0.6.
        coverView.setAlpha(canReassignTask && !isDisabled ? 1.0f : 0.6f);
        indicator.setEnabled(!isDisabled);
        privateContact.setAlpha(!isDisabled ? 1.0f : 0.6f);
    }

    /**
     * Reassignment needs a bound item whose binder requires invites and that is not cancelled.
     * Without a workflow step it is allowed on any step but the first; with a step,
     * BinderActionUtil.canReassignAction decides from owner, creator and assignee.
     */
    protected boolean canReassign() {
        if (item == null) {
            return false;
        }
        Board binder = new Board();
        binder.setObjectId(item.getBinderId());
        boolean isTransactionTask = BinderUtil.isInviteRequired(binder) && !item.isCancelled();

        if (item.getWorkflowStep() == null) {
            if (isTransactionTask && !isFirstStep()) {
                return true;
            }
        } else {
            if (isTransactionTask && BinderActionUtil.canReassignAction(binder.getOwner(),
                    item.getCreator(), item.getAssignee(), true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gate status 10 blocks only while the gate setting is enabled. Gate status 20 blocks unless
     * the task has an assignee who is the current user. With no item, the task is never blocked.
     */
    protected boolean isBlocked() {
        if (item != null) {
            int gateStatus = item.getGateStatus();
            if ((gateStatus == 10 && settings.isGateEnabled())
                    || (gateStatus == 20
                    && (item.getAssignee() == null || !TransactionStepViews.isAssigneeMe(item.getAssignee())))
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the gate setting is on, an item is bound and its step status is 10; with the
     * gate off, no task counts as a first step.
     */
    protected boolean isFirstStep() {
        if (!settings.isGateEnabled() || item == null) {
            return false;
        }
        if (item.getStepStatus() == 10) {
            return true;
        }
        return false;
    }

    /**
     * Sets whether the visible button can be pressed. With a hidden avatar it is always disabled.
     * With a workflow step it is enabled only for an open, non-cancelled task whose linked count
     * is not 30 and whose assignee is the current user, so a missing assignee gives false. Without
     * a step it is enabled unless isBlocked.
     */
    public boolean isActionEnabled() {
        if (!avatarVisible) {
            return false;
        }
        if (item.getWorkflowStep() != null) {
            if (item.isCompleted()) {
                return false;
            } else if (item.isCancelled()) {
                return false;
            }
            if (getLinkedCount() == 30) {
                return false;
            }

            if (item.getAssignee() != null && TransactionStepViews.isAssigneeMe(item.getAssignee())) {
                return true;
            }
        } else {
            if (isBlocked()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * A false argument does nothing. When true, it clears submitted, swaps the button and
     * processing view for the hint, and posts message 101 to hide it after 3000 ms. A bindTask in
     * that window cancels the message and rebinds.
     */
    public void showHint(boolean visible) {
        if (hintView != null && visible) {
            hintShown = true;
            submitted = false;
            progressOverlay.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.GONE);
            processingView.setVisibility(View.GONE);
            hintView.setVisibility(View.VISIBLE);
            Message msg = new Message();
            msg.what = 101;
            handler.sendMessageDelayed(msg, 3000);
        }
    }

    /**
     * The task was completed (or reopened) on its page: the processing view that its button showed
     * gives way, and the card is bound again in the task's new state. The answer can come while the
     * button's tap is still handled (onClick shows the processing view after the listener), so the
     * card is bound once that is done.
     */
    public void setCompleted(boolean completed) {
        handler.post(() -> {
            submitted = false;
            bindTask(item);
        });
    }

    /**
     * A null assignee gets a card with the choose-assignee prompt. Otherwise the name source
     * depends on position: the assigned-roles map, the role-labels map, or, in NORMAL, the step's
     * assignee variables and the board's last workflow labels. If no source matches, no card is
     * built on this call.
     */
    protected void resolveAssigneeName(BoardCollaborator assignee) {
        if (null != assignee) {
            String assigneeId = assignee.getUserId();
            Log.d(TAG, "getAssigneeName: userId={}", assigneeId);

            switch (position) {
                case PREVIEW_WITH_ASSIGNED_ROLES:
                    Parcelable p = extras.getParcelable("workflow_assigned_roles");
                    // The extra is a wrapped parcel; ParcelUtils.unwrap returns the map of role id
                    // to chosen contact that this branch expects.
                    Map<String, ContactInfo> roles = (Map<String, ContactInfo>) ParcelUtils.unwrap(p);

                    Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, assignedRoles={}", roles);
                    if (null == roles) {
                        break;
                    }
                    for (String roleId : roles.keySet()) {
                        // Roles match by substring. An assigneeId of "user_role7" matches role id
                        // "role7", and the first matching key with a contact wins, in the map's
                        // iteration order.
                        if (!TextUtils.isEmpty(assigneeId) && assigneeId.contains(roleId)) {
                            ContactInfo contact = roles.get(roleId);
                            if (contact != null) {
                                Entity user = (Entity) contact.getItem();
                                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, show assigned role name");
                                // A User shows its fallback name, a Team its name, and any other
                                // entity an empty name. The card is built for the chosen contact,
                                // not the original assignee.
                                fillAssigneeCard(user, user instanceof User ? DisplayNames.fallbackName((User) user)
                                        : user instanceof Team ? ((Team) user).getName() : "", false);
                                return;
                            }
                        }
                    }
                    break;
                case PREVIEW_WITHOUT_ASSIGNED_ROLES:
                    Map<String, String> roleLabels = (Map<String, String>) ParcelUtils.unwrap(extras.getParcelable("workflow_role_labels"));
                    Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", roleLabels);
                    if (null == roleLabels) {
                        break;
                    }
                    for (String roleId : roleLabels.keySet()) {
                        if (!TextUtils.isEmpty(assigneeId) && assigneeId.contains(roleId)) {
                            Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                            // isRunBook is passed as true so the card draws a role cover for the
                            // label instead of a user's picture.
                            fillAssigneeCard(assignee, roleLabels.get(roleId), true);
                            return;
                        }
                    }
                    break;
                default:
                    WorkflowStep flowStep = item.getWorkflowStep();
                    boolean isLast = false;
                    if (null != flowStep) {
                        List<String> users = flowStep.getAssigneesVarNames();
                        // isLast becomes true when the user id contains any of the step's assignee
                        // variable names; only then are role labels looked up.
                        for (String s : users) {
                            if (assigneeId.contains(s)) {
                                isLast = true;
                                break;
                            }
                        }
                    }
                    if (null != flowStep && isLast) {
                        Board binder = new Board();
                        binder.setObjectId(this.item.getBinderId());
                        Map<String, String> lastWorkflowBoardRoles = binder.getLastWorkflow() != null ? binder.getLastWorkflow().getRoleLabels() : null;
                        if (null == lastWorkflowBoardRoles) {
                            break;
                        }
                        // The first label whose role id is contained in the user id fills the
                        // card. This break only leaves the loop, and the switch's break follows.
                        for (String roleId : lastWorkflowBoardRoles.keySet()) {
                            if (!TextUtils.isEmpty(assigneeId) && assigneeId.contains(roleId)) {
                                Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                                fillAssigneeCard(assignee, lastWorkflowBoardRoles.get(roleId), true);
                                break;
                            }
                        }
                    } else {
                        // Reached with no workflow step or no matching variable name; the
                        // assignee's preferred name is used as is.
                        fillAssigneeCard(assignee, DisplayNames.preferredName(assignee), false);
                    }
                    break;
            }
        } else {
            fillAssigneeCard(null, context.getString(R.string.Choose_assignee), false);
        }
    }

    /**
     * A positive time shows the reminder line and requests the spacer; zero or negative hides it.
     * bindTask calls this after resetting spacerVisible, so its request survives to the final
     * spacer update.
     */
    public void showReminder(long time) {
        if (time > 0) {
            reminderView.setVisibility(View.VISIBLE);

            // format the time string
            String timeStr = DialogUtils.formatDateTime(time);
            reminderView.setText(context.getString(R.string.Remind_by, timeStr));
            spacerVisible = true;
        } else {
            reminderView.setVisibility(View.GONE);
        }
    }

    /**
     * Null or empty lists hide the whole container. Otherwise listLayout is cleared, and each
     * folder's attachments are appended in list order.
     */
    public void showMembers(List<Folder> members) {
        if (members != null && !members.isEmpty()) {
            membersContainer.setVisibility(View.VISIBLE);

            if (null != listLayout) {
                listLayout.removeAllViews();
            }

            for (Folder folder : members) {
                bindAssignee(folder);
            }
        } else {
            membersContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Ignores a null task. The button area is chosen by the first matching case: linked count 30,
     * completed, hint pending, submitted, cancelled, then the default. The status, due date,
     * members, reminder and assignee card are filled after that.
     */
    public void bindTask(Todo todo) {
        if (todo == null) {
            return;
        }
        // set the task content
        titleView.setText(todo.getTitle());
        if (!TextUtils.isEmpty(todo.getDescription())) {
            descriptionView.setText(todo.getDescription());
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }
        // set the assignee label
        assigneeLabel.setText(context.getString(R.string.field_assignees));
        iconView.setImageResource(R.drawable.vd_icon_flag_checker);

        // set the action button
        BoardCollaborator assignee = todo.getAssignee();
        spacerVisible = false;
        if (getLinkedCount() == 30) {
            progressOverlay.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            processingView.setVisibility(View.GONE);
            hintView.setVisibility(View.GONE);
        } else if (item.isCompleted()) {
            // In NORMAL mode a completed task assigned to someone else, or to no one, loses the
            // button entirely. Elsewhere the button stays on screen, disabled.
            if (position == NORMAL && (assignee == null || !TransactionStepViews.isAssigneeMe(assignee))) {
                progressOverlay.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
                processingView.setVisibility(View.GONE);
                hintView.setVisibility(View.GONE);
            } else {
                progressOverlay.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                processingView.setVisibility(View.GONE);
                hintView.setVisibility(View.GONE);
                actionButton.setEnabled(false);
                spacerVisible = true;
            }
        } else if (hintShown) {
            // Clears both flags and the pending timeout, then rebinds; with hintShown now false,
            // the second pass takes a later branch instead of looping.
            submitted = false;
            hintShown = false;
            handler.removeMessages(101);
            bindTask(todo);
        } else if (submitted) {
            // progress visible
            progressOverlay.setVisibility(View.VISIBLE);
            processingView.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            spacerVisible = true;
        } else if (todo.isCancelled()) {
            progressOverlay.setVisibility(View.GONE);
        } else {
            // Visibility and enabled state are set apart. For example, with a step assigned to the
            // current user but a hidden avatar, the button shows but cannot be pressed.
            actionButton.setVisibility(canShowAction() ? View.VISIBLE : View.GONE);
            progressOverlay.setVisibility(canShowAction() ? View.VISIBLE : View.GONE);
            hintView.setVisibility(View.GONE);
            processingView.setVisibility(View.GONE);
            actionButton.setEnabled(isActionEnabled());
            spacerVisible = canShowAction();
        }

        // The status text follows its own order: cancelled in red, linked count 30 in orange, step
        // status 50 as in review, otherwise the fixed "0/1".
        if (item.isCancelled()) {
            statusView.setText(context.getString(R.string.Cancelled));
            statusView.setTextColor(context.getResources().getColor(R.color.card_status_red));
        } else if (getLinkedCount() == 30) {
            statusView.setText(context.getString(R.string.Burned));
            statusView.setTextColor(context.getResources().getColor(R.color.card_status_orange));
        } else {
            if (item.getWorkflowStep() != null && item.getWorkflowStep().getStatus() == 50) {
                statusView.setText(context.getString(R.string.runbook_In_review));
                statusView.setTextColor(ColorUtils.resolveColor(statusView, R.attr.item_tv_color_secondary));
            } else {
                int statusColor = ColorUtils.resolveColor(statusView, R.attr.item_tv_color_secondary);
                statusView.setTextColor(statusColor);
                statusView.setText("0/1");
            }
        }

        updateDueDate(todo);
        showMembers(todo.getAttachments());
        showReminder(todo.getReminderTime());
        resolveAssigneeName(todo.getAssignee());

        // Applied last, so it reflects both the button branch and showReminder.
        spacer.setVisibility(spacerVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemSelected(View view, int position) {

    }

    @Override
    public void bindInfo(int position) {
        // When a header is shown, index 0 is the header row, and neither the superclass nor this
        // holder binds it.
        if (showHeader && position == 0) {
            return;
        }
        super.bindInfo(position);
        bindTask(item);

        // The extra status label appears only for completed tasks in NORMAL mode with a linked
        // count of 10. It reads Appeared when the assignee hasAppeared, otherwise Received, and is
        // hidden in every other case.
        if (item != null && item.isCompleted() && this.position == NORMAL) {
            if (getLinkedCount() == 10) {
                statusLabel.setVisibility(View.VISIBLE);
                if (item.getAssignee() != null && item.getAssignee().hasAppeared()) {
                    statusLabel.setText(context.getString(R.string.Appeared));
                } else {
                    statusLabel.setText(context.getString(R.string.Received));
                }
            } else {
                statusLabel.setVisibility(View.GONE);
            }
        } else {
            statusLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_action) {
            // submitted is set before the listener runs, so a rebind triggered during
            // onExpandChanged already takes the processing branch.
            submitted = true;
            if (listener != null) {
                listener.onExpandChanged(true);
            }
            actionButton.setVisibility(View.GONE);
            processingView.setVisibility(View.VISIBLE);
        } else {
            super.onClick(v);
        }
    }

    /**
     * Bound to the main looper so its callbacks can touch views. Message 101 is the hint timeout
     * from showHint: it hides the overlay and hint and clears hintShown. The button returns on the
     * next bindTask.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 101) {
                // timeout
                if (progressOverlay != null) {
                    progressOverlay.setVisibility(View.GONE);
                }
                if (hintView != null) {
                    hintView.setVisibility(View.GONE);
                }
                hintShown = false;
            }
        }
    };
}
