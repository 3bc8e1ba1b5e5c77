/*
 * Renders one e-sign workflow card in a feed: title, description, due date, attachments, one row
 * per signee with a status label, a progress count and a submit button that opens signing. The
 * constructor finds the views and reads preview settings from the arguments bundle: the
 * signee-to-label mapping, the preview type (stored in position), role labels and real signees.
 * bindInfo calls refreshView, which sets the button bar and then runs refreshTitle,
 * refreshDueDate, refreshActions and refreshProgress. refreshProgress rebuilds the signee list,
 * calling bindSignee for each signee; bindSignee picks a display name by preview type and passes
 * it to addSigneeRow. Content shown comes from currentWorkflow(), while the state checks read
 * item.
 */
package app.esign;

import app.interactor.AppContext;

import richtext.RichTextItem;

import signing.FieldValueResolver;

import theme.ColorUtils;

import app.action2.FeedItemHolder;

import app.chat2.TransactionItemViews;

import app.contact.ContactInfo;

import app.binder2.MepCoreManager;
import app.binder.current.CurrentBinderHolder;

import app.interactor.BinderFileFolderInteractorImpl;

import app.media2.BinderActionUtil;
import app.media2.BinderUtil;
import app.media2.DisplayNames;
import app.media2.RelativeDateFormatter;
import app.media2.WorkflowUtil;

import app.model2.BoardCollaborator;
import app.model2.Board;
import app.model2.Entity;
import app.model2.FolderItem;
import app.model2.SignDocument;
import app.model2.Submission;
import app.model2.Team;
import app.model2.User;
import app.model2.WorkflowRole;
import app.model2.WorkflowStep;

import app.res.R;

import app.util.AppLifecycle;

import parcel.ParcelUtils;
import app.util.CollectionUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.belrazo.binder.ui.action.ActionAttachmentUtils;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.files.WorkFlowFilesActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.mepsdk.contact.TeamMemberListActivity;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class for e-sign request binder item view holder
 */
public class TodoFlowViewHolder extends FeedItemHolder<SignDocument> implements View.OnClickListener {
    /**
     * Tag for the debug log calls in the constructor and bindSignee.
     */
    private static final String LOG_TAG = "t";
    /**
     * Card root; bindInfo hides it when previewVisible is false.
     */
    private ViewGroup container;
    /**
     * Shown only when refreshHint's preview conditions hold, otherwise set to GONE.
     */
    private TextView hintView;
    private TextView statusView;
    private ImageView statusIcon;
    private TextView nameView;
    private FlexibleRichTextView descriptionView;
    private TextView dueDateView;

    private LinearLayout footerContainer;
    private ViewGroup actionContainer;

    private LinearLayout signeeList;
    private TextView progressView;

    private Button submitButton;
    private View buttonBar;

    private TextView subtitleView;
    /**
     * Constructor bundle, kept because bindSignee reads more keys from it later: the assigned
     * roles and the binder ids.
     */
    private Bundle arguments;
    /**
     * Keys are compared with Submission.getSequence() in bindSignee; values are labels that are
     * searched for role keys.
     */
    private SparseArray<String> signeeMapping;
    /**
     * Keys are substrings looked for inside a mapped signee label; the value of the first key that
     * matches is shown as the role name.
     */
    private Map<String, String> roleLabels;

    /**
     * Set through setWorkflow; when non-null it replaces item for the content that is displayed.
     */
    private SignDocument previewWorkflow = null;
    /**
     * Matched to displayed signees by sequence number in findRealSignee; filled from the bundle or
     * through setRealSignees.
     */
    private List<Submission> realSignees;
    /**
     * Stays true unless changed elsewhere; when false, bindInfo hides the card instead of
     * refreshing it.
     */
    private boolean previewVisible = true;

    /**
     * Public display flags set by the owner. readOnly blocks signee editing, forces row statuses
     * in addSigneeRow and shows a disabled submit button.
     */
    public boolean readOnly = false;
    /**
     * hideActions and locked both select the approver row layout, the esign_new label and the
     * neutral due-date colour.
     */
    public boolean hideActions = false;
    public boolean locked = false;
    /**
     * Set from the first real signee that has a non-empty binder id; canEditSignee falls back to
     * item's binder id while it is still empty.
     */
    private String binderId = "";
    /**
     * Supplies the current board id that onClick uses when it opens the signing screen.
     */
    private final CurrentBinderHolder binderSession = CurrentBinderHolder.getInstance();

    public TodoFlowViewHolder(Context context, View itemView, ItemActionListener listener, Bundle arguments) {
        this(context, itemView, listener, false, arguments);
    }

    /**
     * showActionButton goes straight to the superclass; the one-argument-shorter constructor
     * passes false.
     */
    public TodoFlowViewHolder(Context context, View itemView, ItemActionListener listener, boolean showActionButton, Bundle arguments) {
        super(context, itemView, listener, showActionButton);

        container = (ViewGroup) itemView.findViewById(R.id.esign_layout);
        hintView = (TextView) itemView.findViewById(R.id.tv_esign_hint);
        statusView = (TextView) itemView.findViewById(R.id.tv_thread_status);
        statusIcon = (ImageView) itemView.findViewById(R.id.iv_thread_status);
        nameView = (TextView) itemView.findViewById(R.id.tv_esign_title);
        descriptionView = (FlexibleRichTextView) itemView.findViewById(R.id.tv_esign_description);

        // The description view is optional in the layout. Its content width is the screen width
        // minus 32dp, for example 1080px minus 32dp at 3x density (96px), giving 984px.
        if (descriptionView != null) {
            descriptionView.setImgClickable(true);
            descriptionView.setTextColor(ColorUtils.getThemeColor(descriptionView, R.attr.primaryTextColor));
            descriptionView.setContentWidth((int) UiUtils.getScreenSize(this.context).width - UiUtils.dpToPx(context, 32.0F));
            descriptionView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {

                @Override
                public void onItemClick(RichTextItem richTextItem) {
                }

                @Override
                public void onViewDetached(View v) {
                }

                @Override
                public void onImageClick(ImageView imageView) {
                }

                // Long presses on the rich-text content are passed to the item view, so the card's
                // own long-press action still works over the description.
                @Override
                public boolean onContentLongClick(View v) {
                    if (itemView != null) {
                        itemView.performLongClick();
                    }
                    return true;
                }

                @Override
                public void onContentClick(View v) {
                }
            });
            // Same forwarding for long presses on the description view itself outside its content.
            descriptionView.setOnLongClickListener(v -> {
                if (itemView != null) {
                    itemView.performLongClick();
                }
                return true;
            });
        }

        dueDateView = (TextView) itemView.findViewById(R.id.tv_due_date);

        actionContainer = (ViewGroup) itemView.findViewById(R.id.action_container);
        footerContainer = (LinearLayout) itemView.findViewById(R.id.footer_container);

        signeeList = (LinearLayout) itemView.findViewById(R.id.ll_esign_signees);
        progressView = (TextView) itemView.findViewById(R.id.tv_signing_progress);

        submitButton = (Button) itemView.findViewById(R.id.btn_esign_submit);
        // Submit clicks go to this holder's onClick, which opens signing for the workflow.
        submitButton.setOnClickListener(this);
        buttonBar = itemView.findViewById(R.id.esign_buttons);
        subtitleView = (TextView) itemView.findViewById(R.id.tv_esign_subtitle);
        this.arguments = arguments;

        if (this.arguments != null) {
            this.signeeMapping = ParcelUtils.unwrapParcel(this.arguments.getParcelable("workflow_esign_signees"));
            // preview type: 100 without assigned roles, 101 with assigned roles, 102 roles mapped to signees
            this.position = this.arguments.getInt("workflow_preview_type", 102);
            this.roleLabels = ParcelUtils.unwrapParcel(this.arguments.getParcelable("workflow_role_labels"));
            // Real signees arrive as parcelled value objects and are converted to Submission so
            // findRealSignee can compare sequence numbers.
            List<BinderSigneeVO> realSignees = ParcelUtils.unwrapParcel(this.arguments.getParcelable("workflow_esign_real_signees"));
            // A null or empty list leaves realSignees null, so findRealSignee returns the
            // displayed signee unchanged.
            if (realSignees != null && !realSignees.isEmpty()) {
                Log.d(LOG_TAG, "onCreate: init with real signees");
                this.realSignees = new ArrayList<>(realSignees.size());
                for (BinderSigneeVO vo : realSignees) {
                    Submission s = vo.toBinderSignee();
                    this.realSignees.add(s);
                    // The check runs for every signee, so binderId takes the first non-empty
                    // binder id in list order.
                    if (TextUtils.isEmpty(binderId)) {
                        binderId = s.getBinderId();
                    }
                }

            }
        }
        Log.d(LOG_TAG, "TodoFlowViewHolder: mPreviewType={}", position);
    }

    /**
     * Adds a footer row that links to the workflow's completed files. Boards for which isAcd() is
     * true get no link.
     */
    private void addFileLink() {
        Board board = item.getBoard();
        if (board.isAcd()) {
            return;
        }

        // Inflated without a parent and attached only if the footer exists; the text and click
        // handler are set either way.
        View fileLink = LayoutInflater.from(context).inflate(R.layout.item_esign_file_link, null);
        if (footerContainer != null) {
            footerContainer.addView(fileLink);
        }
        TextView fileView = fileLink.findViewById(R.id.tv_file);
        // A null workflow binder id becomes an empty string, so the format call, the click handler
        // and the span arithmetic all get a non-null value.
        String workFlowBinderId = item.getWorkflowBinderId() != null ? item.getWorkflowBinderId() : "";
        String text = context.getString(R.string.esign_completed_file, workFlowBinderId);

        fileView.setOnClickListener(view -> openWorkFlowFiles(board, workFlowBinderId, view));

        SpannableString spannableString = new SpannableString(text);
        int highLightColor = ColorUtils.getThemeColor(fileView, R.attr.accentColor);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(highLightColor);
        // Colours the last workFlowBinderId.length() characters of the text with the accent
        // colour. For example, a 20-character text with a 4-character id is coloured from index 16
        // to 20. An empty id gives an empty span.
        spannableString.setSpan(foregroundColorSpan, text.length() - workFlowBinderId.length(), text.length(), 0);
        fileView.setText(spannableString);
    }

    /**
     * Decides whether a signee row shows the gear menu. Every check must pass: the preview type is
     * 102 or another value, the row is not read-only, the board is not isAcd, push is enabled or
     * the board is isTypeOneHundred, the status is 1 or 2, reassignment is allowed and the board
     * requires an invite.
     */
    private boolean canEditSignee(Submission signee) {
        if (this.position == 101 ||
            this.position == 100 || readOnly) {
            return false;
        }
        // Fills binderId from item only if the constructor found no real signee with a binder id.
        if (TextUtils.isEmpty(binderId)) {
            binderId = item.getBinderId();
        }
        Board board = new Board(binderId);
        if (board.isAcd()) {
            return false;
        }

        if (!MepCoreManager.getInstance().getNotificationManager().isPushEnabled()) {
            if (!board.isTypeOneHundred()) {
                return false;
            }
        }

        int status = signee.getStatus();
        // In preview every row is treated as status 1, which matches the status override in
        // addSigneeRow.
        if (item.isPreviewEnabled()) {
            status = 1;
        }
        if (status == 2 || status == 1) {
            BoardCollaborator ownerCollaborator = board.getOwner();
            Submission realSignee = findRealSignee(signee);
            // The reassign check uses the real signee's actor, not the preview placeholder's
            // actor. findRealSignee returns either a match or the signee passed in.
            if (!BinderActionUtil.canReassignAction(ownerCollaborator, currentWorkflow().getCreator(), realSignee.getActor(), true)) {
                return false;
            }
            return BinderUtil.isInviteRequired(board);
        }

        return false;
    }

    /**
     * Outside preview, or when there are no real signees, the signee passed in is returned.
     * Otherwise the first real signee with the same sequence number is returned, and the input
     * signee if none matches.
     */
    private Submission findRealSignee(Submission signee) {
        if (!item.isPreviewEnabled()) {
            return signee;
        }

        if (CollectionUtils.isEmpty(realSignees)) {
            return signee;
        }

        for (Submission s : realSignees) {
            if (s.getSequence() == signee.getSequence()) {
                return s;
            }
        }
        return signee;
    }

    /**
     * The preview workflow, when set, overrides the item for displayed content. State checks such
     * as isPreviewEnabled still read the item.
     */
    private SignDocument currentWorkflow() {
        return previewWorkflow != null ? previewWorkflow : item;
    }

    /**
     * In ordered preview only the next pending signee counts. In unordered preview, any
     * unsubmitted signee whose turn it is counts. Outside preview the next pending signee must be
     * on its turn and the item must not be closed.
     */
    private boolean canAct() {
        Submission nextSubmission = item.getNextPendingSignee();
        if (item.isPreviewEnabled()) {
            if (item.isSignByOrder()) {
                return nextSubmission != null && FieldValueResolver.isMyTurn(nextSubmission);
            } else {
                for (Submission submission : item.getSignees()) {
                    if (!submission.isSubmitted() && FieldValueResolver.isMyTurn(submission)) {
                        return true;
                    }
                }
                return false;
            }
        } else {
            return FieldValueResolver.isMyTurn(nextSubmission) && !item.isClosed();
        }
    }

    private void openTeamMember(Team team, View view) {
        context.startActivity(TeamMemberListActivity.createIntent(context, team));
    }

    /**
     * The cast holds on the only shown call path, which runs only for BoardCollaborator owners in
     * addSigneeRow.
     */
    private void openSignee(Entity signee, View view) {
        context.startActivity(TeamMemberListActivity.createIntent(context, ((BoardCollaborator) signee).getPermissions()));
    }

    /**
     * 2022 is the id of the one item showPopupMenu adds. It asks the listener to send the signee
     * as a link. Every id returns true, so the click is always consumed.
     */
    private boolean handleMenuItem(Submission signee, MenuItem item) {
        switch (item.getItemId()) {
            case 2022:
                if (listener != null) {
                    listener.onLinkClicked(signee);
                }
                break;
        }
        return true;
    }

    private void showPopupMenu(ImageView actionIcon, Submission signee, View view) {
        PopupMenu popupMenu = new PopupMenu(context, actionIcon);
        popupMenu.getMenu().add(Menu.NONE, 2022, Menu.NONE, R.string.act_send_as_link);
        popupMenu.setOnMenuItemClickListener(item -> handleMenuItem(signee, item));
        popupMenu.show();
    }

    /**
     * Subscribes a new interactor to the board and reads its top-level subfolders (null parent).
     * It picks the first folder of type 20 whose name equals the workflow binder id. If no folder
     * matches, nothing opens.
     */
    private void openWorkFlowFiles(Board board, String workFlowBinderId, View view) {
        FolderItem workFlowFolder = null;
        BinderFileFolderInteractorImpl interactor = new BinderFileFolderInteractorImpl();
        interactor.subscribeEvents(board, null, null);
        List<FolderItem> subFolder = interactor.retrieveSubFolders(null);
        for (FolderItem folderItem : subFolder) {
            if (20 == folderItem.getFolderType()) {
                if (workFlowBinderId.equals(folderItem.getName())) {
                    workFlowFolder = folderItem;
                    break;
                }
            }
        }

        if (workFlowFolder != null) {
            Intent intent = WorkFlowFilesActivity.createIntent(context, board.getUserBoard(), workFlowFolder);
            context.startActivity(intent);
        }
    }

    /**
     * Inflates one signee row, adds it to signeeList and fills its cover, name, index, gear menu,
     * status label and access warning. A null signee or signer adds nothing.
     */
    protected void addSigneeRow(final Submission signee, Entity signer, String name, int index, boolean isRole) {
        if (signee == null || signer == null) {
            return;
        }

        // Approval reads item's step, but the sign-by-order and closed checks below read the
        // displayed workflow.
        WorkflowStep lastStep = item.getWorkflowStep();
        SignDocument workFlow = currentWorkflow();
        boolean isApproved = lastStep != null && lastStep.getStatus() == 50;
        // For read-only ordered workflows, only index 1 is forced to status 2; for example, with
        // three signees row 1 shows 2 and rows 2 and 3 keep their own status. Read-only unordered
        // workflows show status 2 on every row.
        int status = readOnly ? (workFlow.isSignByOrder() ? (index == 1 ? 2 : signee.getStatus()) : 2) : signee.getStatus();
        if (item.isPreviewEnabled()) {
            status = 1;
        }

        View aRow;
        boolean signable = false;
        // The signable layout is used only when none of these blocking conditions hold, the status
        // is 2 and the displayed workflow is open; every other case uses the approver layout.
        if (getLinkedCount() == 30 || isApproved || hideActions || locked) {
            aRow = LayoutInflater.from(context).inflate(R.layout.list_item_esign_approvers, null, false);
        } else if (status == 2 && !workFlow.isClosed()) {
            signable = true;
            aRow = LayoutInflater.from(context).inflate(R.layout.list_item_esign_signee, null, false);
        } else {
            aRow = LayoutInflater.from(context).inflate(R.layout.list_item_esign_approvers, null, false);
        }
        signeeList.addView(aRow);

        // the signee can only be removed when signing in order with several signees
        View btnDelete = aRow.findViewById(R.id.btn_item_remove);
        if (btnDelete != null) {
            if (!workFlow.isSignByOrder() || workFlow.getSignees().size() == 1) {
                btnDelete.setVisibility(View.GONE);
            }
        }

        MXCoverView coverView = aRow.findViewById(R.id.cv_invitee);
        // Provisional alpha; it is recomputed at the end once the access warning has decided the
        // row-local locked value.
        coverView.setAlpha(signable ? 1f : 0.6f);
        TextView tvName = aRow.findViewById(R.id.tv_invitee_name);
        TextView tvEmail = aRow.findViewById(R.id.tv_invitee_email);
        TextView statusText = aRow.findViewById(R.id.tv_status);
        TextView statusLocked = aRow.findViewById(R.id.tv_status_locked);
        ImageView actionIcon = aRow.findViewById(R.id.view_action);
        ImageView checkVerified = aRow.findViewById(R.id.iv_verified);
        ImageView detail = aRow.findViewById(R.id.iv_detail);

        // These three start hidden; each signer-type branch below turns on only the views it
        // supports.
        checkVerified.setVisibility(View.GONE);
        tvEmail.setVisibility(View.GONE);
        detail.setVisibility(View.GONE);

        tvName.setText(name);

        coverView.setVisibility(View.VISIBLE);

        String statusLabel = "";
        boolean needVerifyUser = false;
        // Role rows load their cover from a WorkflowRole built from the display name, not from the
        // signer.
        if (isRole) {
            WorkflowRole role = new WorkflowRole("", name, null);
            CoverLoader.loadResourceCover(coverView, role);
        } else if (signer instanceof Team) {
            final Team team = (Team) signer;
            // For teams, isActive decides whether the no-members label asks to verify a teammate.
            needVerifyUser = team.isActive();
            CoverLoader.loadContactCover(coverView, team);
            checkVerified.setVisibility(AppLifecycle.isBadgedTeam(team) ? View.VISIBLE : View.GONE);
            detail.setVisibility(View.VISIBLE);
            detail.setOnClickListener(view -> openTeamMember(team, view));
        } else if (signer instanceof User) {
            if (signer instanceof BoardCollaborator && ((BoardCollaborator) signer).isOwner()) {
                BoardCollaborator owner = (BoardCollaborator) signer;
                needVerifyUser = owner.getPermissions().isActive();
                CoverLoader.loadUserCover(coverView, owner);
                checkVerified.setVisibility(AppLifecycle.isBadgedTeam(owner.getPermissions()) ? View.VISIBLE : View.GONE);
                detail.setVisibility(View.VISIBLE);
                detail.setOnClickListener(view -> openSignee(signer, view));
            } else {
                User user = (User) signer;
                CoverLoader.loadItemCover(coverView, user, false);
                // For plain users the email view is shown only when isMyself2() is true, and its
                // text is not set here.
                tvEmail.setVisibility(user.isMyself2() ? View.VISIBLE : View.GONE);
                checkVerified.setVisibility(AppLifecycle.isBadgedUser(user) ? View.VISIBLE : View.GONE);
            }
        }

        TextView tvIndex = aRow.findViewById(R.id.tv_step_index);
        // index is 1-based, as passed by refreshProgress.
        tvIndex.setText(String.valueOf(index));
        if (signable) {
            tvIndex.setTextColor(ColorUtils.getThemeColor(tvIndex, R.attr.accentColor));
        }

        if (canEditSignee(signee)) {
            actionIcon.setVisibility(View.VISIBLE);
            actionIcon.setImageResource(R.drawable.ic_dig_gear_o);
            // A multiply of 0xFF000000 zeroes the icon's red, green and blue channels, and the
            // added gray_400 then sets them. The gear keeps its alpha but takes the gray colour.
            actionIcon.setColorFilter(new LightingColorFilter(0xFF000000, context.getResources().getColor(R.color.gray_400)));
            actionIcon.setOnClickListener(view -> showPopupMenu(actionIcon, signee, view));
        } else {
            actionIcon.setVisibility(View.GONE);
        }

        // Defaults: statusColor text on the transparent colour resource. Cases 2, 3, 4 and default
        // set background to 0, which chooses the tinted label style at the end.
        int color = ColorUtils.getThemeColor(context, R.attr.statusColor, 0);
        int background = context.getResources().getColor(R.color.transparent);
        // Owner collaborators and teams with zero or fewer members show a teammates label instead
        // of a status, quantity 0, in its verify form when needVerifyUser is set.
        if ((signer instanceof BoardCollaborator && ((BoardCollaborator) signer).isOwner() && ((BoardCollaborator) signer).getPermissions().getTotalMembers() <= 0) ||
                (signer instanceof Team && ((Team) signer).getTotalMembers() <= 0)) {
            if (needVerifyUser) {
                statusLabel = context.getResources().getQuantityString(R.plurals.access_verify_teammate, 0, 0);
            } else {
                statusLabel = context.getResources().getQuantityString(R.plurals.access_teammates, 0, 0);
            }
        } else if (status <= 2 && getLinkedCount() == 30) {
            statusLabel = context.getString(R.string.todo_completed);
        } else if (locked || hideActions) {
            statusLabel = context.getString(R.string.esign_new);
        } else if (isApproved) {
            statusLabel = context.getString(R.string.esign_approved);
        } else {
            switch (status) {
                case 0:
                    statusLabel = context.getString(R.string.submission_new);
                    break;
                case 1:
                    statusLabel = context.getString(R.string.esign_new);
                    color = ColorUtils.getThemeColor(context, R.attr.statusColor, 0);
                    break;
                case 2:
                    statusLabel = context.getString(R.string.data_added);
                    color = ColorUtils.getThemeColor(statusText, R.attr.accentColor);
                    background = 0;
                    break;
                case 3:
                    statusLabel = context.getString(R.string.todo_done);
                    color = context.getResources().getColor(R.color.light_green);
                    background = 0;
                    break;
                case 4:
                    statusLabel = context.getString(R.string.todo_approved);
                    color = context.getResources().getColor(R.color.red);
                    background = 0;
                    break;
                case 5:
                    statusLabel = context.getString(R.string.todo_completed);
                    break;
                default:
                    color = 0;
                    background = 0;
                    break;
            }
        }
        if (background != 0) {
            TransactionItemViews.applyFilledLabel(statusText, statusLabel, color, background);
        } else {
            TransactionItemViews.applyTintedLabel(statusText, statusLabel, color);
        }

        // Row-local flag that shadows the field of the same name; it covers only signer access,
        // and the field keeps the value the owner set.
        boolean locked = false;
        // If cannot access the signee, show red tip instead of the status
        if ((signer instanceof User && (((User) signer).isDisabled() || ((User) signer).isExternalAccount())) ||
                (signer instanceof BoardCollaborator && ((BoardCollaborator) signer).isOwner() && ((BoardCollaborator) signer).isBoardUserDeleted())) {
            statusText.setVisibility(View.GONE);
            statusLocked.setVisibility(View.VISIBLE);
            String warningText = AppContext.getResourceString(R.string.signee_old2);
            // External accounts take priority over the owner-deleted message; owners with
            // isOwnerDeleted choose the no-role or old-signee text by whether their permissions
            // are active.
            if (((User) signer).isExternalAccount()) {
                warningText = AppContext.getResourceString(R.string.signee_not_enterprise);
            } else if (signer instanceof BoardCollaborator) {
                BoardCollaborator boardCollaborator = (BoardCollaborator) signer;
                if (boardCollaborator.isOwner() && boardCollaborator.isOwnerDeleted()) {
                    warningText = AppContext.getResourceString(boardCollaborator.getPermissions().isActive() ? R.string.signee_no_role_tip : R.string.signee_old);
                }
            }
            statusLocked.setText(warningText);
            statusLocked.setTextColor(ColorUtils.getThemeColor(statusLocked, R.attr.statusColor));
            tvName.setTextColor(ColorUtils.getThemeColor(statusLocked, R.attr.statusColor));
            locked = true;
        } else {
            statusText.setVisibility(View.VISIBLE);
            statusLocked.setVisibility(View.GONE);
        }
        // Full opacity only when the row is signable and the signer is accessible; for example, a
        // signable but external user stays at 0.6.
        coverView.setAlpha(signable && !locked ? 1f : 0.6f);

        detail.setEnabled(!locked);
        checkVerified.setAlpha(locked ? 0.6f : 1f);
    }

    /**
     * refreshHint runs before the item null check. When the linked count is 30 the button bar is
     * always hidden; otherwise readOnly shows a disabled button. In preview a disabled button
     * shows unless the type is 102 and canAct is false. Outside preview the button is enabled only
     * when canAct holds and either submit is allowed or item has a workflow step.
     */
    public void refreshView() {
        refreshHint();
        if (item != null) {
            refreshTitle();
            statusView.setText(context.getString(R.string.esign_status));
            statusIcon.setImageResource(R.drawable.ic_circle_arrow_right);
            if (getLinkedCount() == 30) {
                buttonBar.setVisibility(View.GONE);
                submitButton.setVisibility(View.GONE);
            } else if (readOnly) {
                buttonBar.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);
                submitButton.setEnabled(false);
            } else if (item.isPreviewEnabled()) {
                if (position != 102 || canAct()) {
                    buttonBar.setVisibility(View.VISIBLE);
                    submitButton.setVisibility(View.VISIBLE);
                    submitButton.setEnabled(false);
                } else {
                    buttonBar.setVisibility(View.GONE);
                    submitButton.setVisibility(View.GONE);
                }
            } else if (canAct() && (MepCoreManager.getInstance().getNotificationManager().isSubmitAllowed() || item.getWorkflowStep() != null)) {
                buttonBar.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);
                submitButton.setEnabled(true);
            } else {
                buttonBar.setVisibility(View.GONE);
                submitButton.setVisibility(View.GONE);
            }

            refreshTitle();
            refreshDueDate();
            refreshActions();
            refreshProgress();
        }
    }

    /**
     * A due date of zero or less hides the view. The date comes from the displayed workflow, while
     * the state checks read item.
     */
    public void refreshDueDate() {
        long dueDate = currentWorkflow().getDueDate();

        if (dueDateView != null) {
            dueDateView.setVisibility(dueDate > 0 ? View.VISIBLE : View.GONE);
            if (dueDate > 0) {
                // In preview, locked or hidden states the date is shown in the neutral colour:
                // type 102 uses the made-on text and other types the due-on text.
                if (item.isPreviewEnabled() || locked || hideActions) {
                    dueDateView.setTextColor(ColorUtils.getThemeColor(dueDateView, R.attr.secondaryTextColor));
                    if (position == 102) {
                        dueDateView.setText(context.getResources().getString(R.string.esign_made_on, RelativeDateFormatter.formatTodayOrDateTime(dueDate)));
                    } else {
                        dueDateView.setText(context.getResources().getString(R.string.esign_due_on, RelativeDateFormatter.formatTodayOrDateTime(dueDate)));
                    }
                } else {
                    dueDateView.setText(RelativeDateFormatter.formatRelativeLabel(context, dueDate, item.isClosed() || item.isCompleted()));
                    // Closed or completed items stay neutral; open items due today or already past
                    // turn warning-coloured, for example an open item due yesterday.
                    if (item.isClosed() || item.isCompleted()) {
                        dueDateView.setTextColor(ColorUtils.getThemeColor(dueDateView, R.attr.secondaryTextColor));
                    } else if (RelativeDateFormatter.isToday(dueDate)) {
                        dueDateView.setTextColor(ContextCompat.getColor(context, R.color.warning));
                    } else if (dueDate < System.currentTimeMillis()) {
                        dueDateView.setTextColor(ContextCompat.getColor(context, R.color.warning));
                    } else {
                        dueDateView.setTextColor(ColorUtils.getThemeColor(dueDateView, R.attr.secondaryTextColor));
                    }
                }
            }
        }
    }

    /**
     * The footer is cleared first so rebinding does not stack attachment and file-link views.
     * Attachments come from the displayed workflow, but the file-link test reads item.
     */
    public void refreshActions() {
        actionContainer.setVisibility(View.VISIBLE);
        if (footerContainer != null) {
            footerContainer.removeAllViews();
        }
        ActionAttachmentUtils.addAttachmentView(currentWorkflow(), context, footerContainer, listener);

        if (item.isTodoStep()) {
            if (item.isClosed() && !TextUtils.isEmpty(item.getConvertedFile())) {
                // Add the file attachment link to the closed todo step card
                addFileLink();
            }
        }
    }

    /**
     * Only stores the preview workflow; nothing is redrawn until a refresh method or bindInfo
     * runs.
     */
    public void setWorkflow(SignDocument workflow) {
        this.previewWorkflow = workflow;
    }

    /**
     * Stores the caller's list by reference, so later changes to it affect findRealSignee.
     */
    public void setRealSignees(List<Submission> realSignees) {
        this.realSignees = realSignees;
    }

    /**
     * Chooses the signee's display name by preview type and adds at most one row. For types 100
     * and 101, a signee with no matching label or role adds no row at all.
     */
    protected void bindSignee(Submission signee, int index) {
        if (signee == null) {
            return;
        }

        String signeeName = "";
        // Preview mode
        switch (position) {
            // Finds the label whose mapping key equals the signee's sequence, then uses the value
            // of the first role-label key that appears inside that label. The row is a role row
            // for the signee's own actor.
            case 100:
                Log.d(LOG_TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, mSigneeMapping={}", signeeMapping);
                if (signeeMapping != null) {
                    for (int i = 0; i < signeeMapping.size(); i++) {
                        String label = signeeMapping.valueAt(i);
                        int onwerIndex = signeeMapping.keyAt(i);
                        if (signee.getSequence() == onwerIndex) {
                            signeeName = label;
                            break;
                        }
                    }
                }
                Log.d(LOG_TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", roleLabels);
                if (roleLabels != null) {
                    for (String label : roleLabels.keySet()) {
                        if (!TextUtils.isEmpty(signeeName) && signeeName.contains(label)) {
                            Log.d(LOG_TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                            signeeName = roleLabels.get(label);
                            addSigneeRow(signee, signee.getActor(), signeeName, index, true);
                            break;
                        }
                    }
                }
                break;
            // Same sequence lookup, but the first assigned-role key found in the label supplies
            // the contact whose user or team name and entity fill a non-role row. Null contacts
            // are skipped.
            case 101:
                Log.d(LOG_TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, mSigneeMapping={}", signeeMapping);
                String label = "";
                if (signeeMapping != null) {
                    for (int i = 0; i < signeeMapping.size(); i++) {
                        int onwerIndex = signeeMapping.keyAt(i);
                        if (signee.getSequence() == onwerIndex) {
                            label = signeeMapping.valueAt(i);
                            break;
                        }
                    }
                }

                Map<String, ContactInfo> assignedRoles = ParcelUtils.unwrapParcel(arguments.getParcelable("workflow_assigned_roles"));
                Log.d(LOG_TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, assignedRoles={}", assignedRoles);
                if (assignedRoles != null) {
                    for (String role : assignedRoles.keySet()) {
                        if (!TextUtils.isEmpty(label) && label.contains(role)) {
                            ContactInfo info = assignedRoles.get(role);
                            if (info == null) {
                                continue;
                            }
                            Entity signer = (Entity) info.getItem();
                            Log.d(LOG_TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, show assigned role name");
                            if (signer instanceof User) {
                                signeeName = DisplayNames.fallbackName((User) signer);
                            } else if (signer instanceof Team) {
                                signeeName = ((Team) signer).getName();
                            }
                            addSigneeRow(signee, signer, signeeName, index, false);
                            return;
                        }
                    }
                }
                break;
            case 102:
                // Preview with roles mapped: the real signee's actor is resolved against the
                // document's binder. The name starts as the user id of the last signee in item's
                // list with the same sequence, because the loop does not break.
                if (item.isPreviewEnabled()) {
                    SignDocument doc = (SignDocument) item;
                    Submission realSignee = findRealSignee(signee);
                    User realUser = realSignee.getActor();
                    realUser = FieldValueResolver.resolve(doc.getBinderId(), realUser);
                    List<Submission> pendingSignees = doc.getSignees();
                    if (pendingSignees != null) {
                        for (Submission submission : pendingSignees) {
                            if (signee.getSequence() == submission.getSequence()) {
                                signeeName = submission.getActor().getUserId();
                            }
                        }
                    }

                    Board currentBoard = new Board();
                    currentBoard.setBoardId(doc.getBinderId());
                    // Placeholder actors with a last workflow show a role row. The row is built
                    // from the signee being bound, taken from the displayed workflow's list.
                    if (currentBoard.getLastWorkflow() != null && realUser.isPlaceholder()) {
                        signeeName = WorkflowUtil.getFieldValue(context, currentBoard.getLastWorkflow(), signeeName);

                        Log.d(LOG_TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                        Submission submission = signee;
                        addSigneeRow(submission, submission.getActor(), signeeName, index, true);
                        return;
                    }
                    // Non-placeholder actors, or boards with no last workflow, show the resolved
                    // real user's fallback name in a normal row.
                    signeeName = DisplayNames.fallbackName(realUser);
                    addSigneeRow(signee, realUser, signeeName, index, false);
                } else {
                    // Outside preview, placeholder actors look up their role in the last workflow
                    // of the bundle's workflow binder id. If no role matches, the fallback name is
                    // still shown as a role row.
                    User actor = signee.getActor();
                    if (actor.isPlaceholder()) {
                        // Show the role name when is a placeholder
                        String binderId = arguments.getString("workflow_binder_id", "");
                        if (!TextUtils.isEmpty(binderId)) {
                            Board currentBoard = new Board();
                            currentBoard.setBoardId(binderId);
                            if (currentBoard.getLastWorkflow() != null) {
                                List<WorkflowRole> roles = currentBoard.getLastWorkflow().getRoles();
                                Log.d(LOG_TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", roleLabels);
                                if (roles != null) {
                                    for (WorkflowRole role : roles) {
                                        if (actor.getUserId().equals(role.getUserId())) {
                                            signeeName = WorkflowUtil.getFieldValue(context, currentBoard.getLastWorkflow(), role.getUserId());
                                            Log.d(LOG_TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                                            addSigneeRow(signee, actor, signeeName, index, true);
                                            return;
                                        }
                                    }
                                }
                            }
                        }

                        signeeName = DisplayNames.fallbackName(signee.getActor());
                        addSigneeRow(signee, actor, signeeName, index, true);
                    } else {
                        // Real actors are resolved against the workflow binder id, or the edit-org
                        // binder id if that is empty; with neither, the actor is shown unresolved.
                        String binderId = arguments.getString("workflow_binder_id", "");
                        if (TextUtils.isEmpty(binderId)) {
                            binderId = arguments.getString("edit_org_binder_id", "");
                        }
                        if (TextUtils.isEmpty(binderId)) {
                            signeeName = DisplayNames.fallbackName(actor);
                            addSigneeRow(signee, actor, signeeName, index, false);
                        } else {
                            User realActor = FieldValueResolver.resolve(binderId, signee.getActor());
                            signeeName = DisplayNames.fallbackName(realActor);
                            addSigneeRow(signee, realActor, signeeName, index, false);
                        }
                    }
                }
                break;
            default:
                signeeName = DisplayNames.fallbackName(signee.getActor());
                addSigneeRow(signee, signee.getActor(), signeeName, index, false);
                break;
        }
    }

    /**
     * Rebuilds every signee row from the displayed workflow and counts submitted signees,
     * including those for which bindSignee added no row.
     */
    public void refreshProgress() {
        signeeList.removeAllViews();

        SignDocument workFlow = currentWorkflow();
        List<Submission> signees = workFlow.getSignees();
        int completeCount = 0;
        for (int i = 0; i < signees.size(); i++) {
            Submission signee = signees.get(i);
            bindSignee(signee, i + 1);

            boolean isCompleted = signees.get(i).isSubmitted();
            if (isCompleted) {
                completeCount++;
            }
        }

        // Precedence: closed, completed, linked count 30, approved step (status 50), then the
        // count, for example "2/3" when two of three signees have submitted.
        if (workFlow.isClosed()) {
            progressView.setText(context.getString(R.string.workflow_step_closed));
            progressView.setTextColor(context.getResources().getColor(R.color.red));
        } else if (workFlow.isCompleted()) {
            progressView.setText(context.getString(R.string.todo_completed));
            progressView.setTextColor(context.getResources().getColor(R.color.light_green));
        } else if (getLinkedCount() == 30) {
            progressView.setText(context.getString(R.string.todo_completed));
            progressView.setTextColor(context.getResources().getColor(R.color.light_green));
        } else if (workFlow.getWorkflowStep() != null && workFlow.getWorkflowStep().getStatus() == 50) {
            progressView.setText(context.getString(R.string.esign_approved));
            progressView.setTextColor(ColorUtils.getThemeColor(progressView, R.attr.secondaryTextColor));
        } else {
            progressView.setTextColor(ColorUtils.getThemeColor(dueDateView, R.attr.secondaryTextColor));
            progressView.setText(completeCount + "/" + signees.size());
        }
    }

    /**
     * An empty or null description hides the rich-text view instead of showing blank space.
     */
    public void refreshTitle() {
        String workFlowName = currentWorkflow().getName();
        nameView.setText(workFlowName);

        String workFlowDescription = currentWorkflow().getDescription();
        if (!TextUtils.isEmpty(workFlowDescription)) {
            descriptionView.setText(workFlowDescription);
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }
    }

    public void refreshHint() {
        // Shown only for type-102 preview with linked count 10. The placeholder hint wins as soon
        // as any real signee's actor is a placeholder; otherwise the real-signee hint is shown.
        if (item.isPreviewEnabled() && position == 102 && getLinkedCount() == 10) {
            hintView.setVisibility(View.VISIBLE);
            SignDocument workFlow = currentWorkflow();
            for (Submission signee : workFlow.getSignees()) {
                Submission realSignee = findRealSignee(signee);
                if (realSignee.getActor().isPlaceholder()) {
                    hintView.setText(context.getString(R.string.hint_sign_placeholder));
                    return;
                }
            }
            hintView.setText(context.getString(R.string.hint_sign_real));
        } else {
            hintView.setVisibility(View.GONE);
        }
    }

    /**
     * Same content refresh as the end of refreshView, but without the hint and button-bar updates.
     */
    public void refreshAll() {
        refreshTitle();
        refreshDueDate();
        refreshActions();
        refreshProgress();
    }

    @Override
    public void bindInfo(int position) {
        // The superclass binds first; refreshView then reads item and the flags.
        super.bindInfo(position);
        if (previewVisible) {
            refreshView();
        } else {
            if (container != null) {
                container.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemSelected(View view, int position) {
    }

    @Override
    public void onClick(View v) {
        // Deleted workflows ignore the tap. Navigation uses a Board built from the session's
        // current board id, not from item's binder id; other views go to the superclass.
        if (v.getId() == R.id.btn_esign_submit) {
            SignDocument workFlow = (SignDocument) item;
            if (workFlow.isDeleted()) {
                return;
            }

            Board board = new Board();
            board.setBoardId(binderSession.getCurrentBoardId());
            Navigator.navigateToSignAtFile(context, board, workFlow, false);
        } else {
            super.onClick(v);
        }
    }
}
