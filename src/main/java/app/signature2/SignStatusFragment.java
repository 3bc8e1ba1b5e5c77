/*
 * Shows the signees of a sign document as a list with each one's status, and lets the user re-send
 * a signature request to a pending signee by picking a contact. onCreate unpacks the arguments
 * into the document, the workflow mappings, the preview mode and a SignState holding the binder id
 * and step item id. onViewCreated builds the adapter and attaches the presenter, which calls back
 * refresh and close. A row menu calls launchSign, which resolves the signee into state and starts
 * a picker; onSignResult hands the picked user to SignActionListener, which calls
 * requestSignature.
 */
package app.signature2;

import app.page.PresenterListFragment;
import com.google.android.material.snackbar.Snackbar;

import app.res.R;

import app.util.AppLifecycle;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import parcel.ParcelUtils;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.common.BaseListAdapter;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import signing.FieldValueResolver;

import app.contact.ContactInfo;

import app.media2.BinderActionUtil;
import app.media2.BinderUtil;
import app.media2.DisplayNames;
import app.media2.ErrorDialogUtil;
import app.media2.SnackbarUtils;
import app.media2.WorkflowUtil;

import app.model.Payload;

import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.SignDocument;
import app.model2.Submission;
import app.model2.Team;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.Workflow;
import app.model2.WorkflowRole;
import app.model2.WorkflowStep;

import app.binder2.MepCoreManager;

import app.interactor.ResultCallback;

import app.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SignStatusFragment extends PresenterListFragment<SignStatusPresenter> implements SignatureView {

    /**
     * Carries one pending request from launchSign to the picker result: the chosen row, its
     * resolved signee, and the ids passed to requestSignature; a successful request clears
     * selectedItem and signee.
     */
    public static final class SignState {
        public Submission selectedItem;
        public User signee;
        public String binderId;
        public String stepItemId;
    }

    /**
     * Created in the constructor because AndroidX requires result launchers to be registered
     * before the fragment starts; every result is routed to onSignResult.
     */
    private final ActivityResultLauncher<Intent> signLauncher;
    private SigneeAdapter adapter;
    private SignDocument signatureFile;
    // from workflow
    private SparseArray<String> signeeMapping;
    /**
     * Role id to display label, read only by the previewType 100 branch of bindSigneeName.
     */
    private Map<String, String> roleLabels;
    /**
     * Role id to assigned contact, read only by the previewType 100 counterpart, the 101 branch of
     * bindSigneeName.
     */
    private Map<String, ContactInfo<Entity>> assignedRoles;
    /**
     * Read from "workflow_preview_type" with a default of 102; selects the bindSigneeName branch,
     * and any other value uses the row actor's own name.
     */
    private int previewType;
    private String title;
    /**
     * When true, the step item id comes from the not-started argument and rows are matched by
     * sequence against realSignees.
     */
    public boolean stepObjectMock = false;
    // the step item's real signees, used when the step object is mocked
    private List<Submission> realSignees;
    SignState state = new SignState();

    public SignStatusFragment() {
        signLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                (ActivityResult result) -> {
                    onSignResult(result);
                });
    }

    /**
     * Decides whether a row gets the request menu. It returns false with no arguments or binder
     * id, and, when notifications cannot record, for boards not of type one hundred. Only statuses
     * 1 and 2 pass; the board owner must be allowed to reassign from the document creator to the
     * resolved signee, and the final answer is BinderUtil.isInviteRequired.
     */
    private boolean canSign(Submission signee) {
        if (getArguments() == null) {
            return false;
        }

        if (TextUtils.isEmpty(state.binderId)) {
            return false;
        }

        Board board = new Board(state.binderId);

        if (!MepCoreManager.getInstance().getNotificationManager().canRecord()) {
            if (!board.isTypeOneHundred()) {
                return false;
            }
        }

        // In bindItemState, status 1 and 2 (the signees still to sign) show as not signed. Every
        // other status is excluded.
        if (signee.getStatus() != 2 && signee.getStatus() != 1) {
            return false;
        }
        BoardCollaborator loginUser = board.getOwner();
        // resolveSignee swaps in the real signee on a mocked step, so the reassign check runs
        // against the actual actor rather than the step's copy.
        User selectedSignee = resolveSignee(signee).getActor();
        if (!BinderActionUtil.canReassignAction(loginUser, signatureFile.getCreator(), selectedSignee, true)) {
            return false;
        }
        return BinderUtil.isInviteRequired(board);
    }

    /**
     * Inflates each row once with a holder in its tag, then rebinds the holder for every position.
     */
    private class SigneeAdapter extends BaseListAdapter<Submission> {

        public SigneeAdapter(Context context) {
            super(context);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int viewType) {
            SigneeViewHolder holder = new SigneeViewHolder();

            View view = LayoutInflater.from(context).inflate(R.layout.mx_layout_signee_list_item, null);
            holder.coverView = view.findViewById(R.id.cover_view);
            holder.roleIcon = view.findViewById(R.id.iv_role);
            holder.nameView = view.findViewById(R.id.name_view);
            holder.timeView = view.findViewById(R.id.info_view);
            holder.commentView = view.findViewById(R.id.comment_view);
            holder.menuButton = view.findViewById(R.id.menu_button);
            holder.statusView = view.findViewById(R.id.cancel_tv);
            holder.divider = view.findViewById(R.id.top_divider);
            holder.statusMarker = view.findViewById(R.id.status_marker);
            // Stored so bindView can reach the row's views without looking them up again.
            view.setTag(holder);
            return view;
        }

        @Override
        protected void bindView(View view, Context context, final int position) {
            final Submission signDetail = (Submission) getItem(position);
            SigneeViewHolder holder = (SigneeViewHolder) view.getTag();
            bindItemState(holder, signDetail);
            // Hidden on the first row so dividers only appear between rows.
            holder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        }

        /**
         * Visibility of time, comment and marker is reset first because a reused view may still
         * carry the previous row's state.
         */
        private void bindItemState(final SigneeViewHolder holder, final Submission item) {
            bindSigneeName(item, holder);
            holder.timeView.setVisibility(View.GONE);
            holder.commentView.setVisibility(View.GONE);
            holder.statusMarker.setVisibility(View.INVISIBLE);
            // A workflow status of 30 on an unfinished document overrides every row: stopped text,
            // hidden menu, and the per-status switch and canSign are skipped.
            if (getFlowStatus() == 30 && !signatureFile.isCompleted()) {
                holder.statusView.setText(R.string.SR_Workflow_Stopped_Cancelled);
                holder.menuButton.setVisibility(View.INVISIBLE);
                holder.menuButton.setOnClickListener(null);
                return;
            }
            // Status values outside 0 to 5 set no status text.
            switch (item.getStatus()) {
                case 0:
                    holder.statusView.setText(R.string.SR_Status_Editor_Align_Not_Started);
                    break;
                case 1:
                    if (getFlowStatus() == 30) {
                        holder.statusView.setText(R.string.SR_Workflow_Stopped_Cancelled);
                    } else {
                        holder.statusView.setText(R.string.Not_Signed_Status);
                    }
                    break;
                case 2:
                    // A status-2 submission can still be a decline, which FieldValueResolver
                    // decides from the item.
                    if (FieldValueResolver.isDeclined(item)) {
                        holder.statusView.setText(R.string.SR_Declined);
                    } else {
                        holder.statusView.setText(R.string.Not_Signed_Status);
                    }
                    break;
                case 3:
                    holder.statusView.setText(R.string.Declined_Status);
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.commentView.setVisibility(View.VISIBLE);
                    // Builds "Declined", two spaces, then the formatted update time.
                    String status = holder.statusView.getContext().getString(R.string.Declined) + "  "
                            + DialogUtils.formatDateTime(holder.timeView.getContext(), item.getUpdatedTime());
                    holder.timeView.setText(status);
                    if (!TextUtils.isEmpty(item.getMessage())) {
                        // A message abc is shown as "abc" with quotes; an empty message hides the
                        // comment line again.
                        holder.commentView.setText(String.format("\"%s\"", item.getMessage()));
                    } else {
                        holder.commentView.setVisibility(View.GONE);
                    }
                    break;
                case 5:
                    holder.statusView.setText(R.string.SR_Workflow_Stopped_Cancelled);
                    break;
                case 4:
                    holder.statusView.setText(R.string.Signed_Status_Old);
                    holder.timeView.setVisibility(View.VISIBLE);
                    String timePrefix = holder.statusView.getContext().getString(R.string.Signed);
                    String time = timePrefix + " " + DialogUtils.formatDateTime(holder.timeView.getContext(), item.getUpdatedTime());
                    holder.timeView.setText(time);
                    break;
            }
            // The listener is cleared in the else branch so a reused view cannot fire a previous
            // row's menu.
            if (canSign(item)) {
                holder.menuButton.setVisibility(View.VISIBLE);
                holder.menuButton.setOnClickListener((View v) -> {
                    showItemMenu(holder, item, v);
                });
            } else {
                holder.menuButton.setVisibility(View.INVISIBLE);
                holder.menuButton.setOnClickListener(null);
            }
        }

        private void showItemMenu(SigneeViewHolder holder, Submission item, View anchor) {
            PopupMenu popupMenu = new PopupMenu(requireActivity(), holder.menuButton);
            // Id 2022 is the only entry and is matched in onMenuItemClick.
            popupMenu.getMenu().add(Menu.NONE, 2022, Menu.NONE, R.string.Request_Signature);
            popupMenu.setOnMenuItemClickListener((MenuItem item1) -> onMenuItemClick(item, item1));
            popupMenu.show();
        }

        /**
         * Returns true for every id, so the click always counts as handled.
         */
        private boolean onMenuItemClick(final Submission item, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case 2022:
                    launchSign(item);
                    break;
                default:
                    break;
            }
            return true;
        }

        /**
         * Three preview modes, then a fallback to the row actor's own name at the end when a mode
         * finds no match.
         */
        private void bindSigneeName(Submission item, SigneeViewHolder holder) {
            if (previewType == 100) {
                String resolvedRole = "";
                Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, mSigneeMapping={}", signeeMapping);
                if (signeeMapping != null) {
                    // Linear scan for the mapping entry whose key equals the row's sequence; the
                    // first match wins.
                    for (int i = 0; i < signeeMapping.size(); i++) {
                        if (item.getSequence() == signeeMapping.keyAt(i)) {
                            resolvedRole = signeeMapping.valueAt(i);
                            break;
                        }
                    }
                }
                Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", roleLabels);
                if (roleLabels != null) {
                    // The first label id contained in the mapped string wins; for example a mapped
                    // value containing id r1 shows roleLabels.get("r1") as the name.
                    for (String id : roleLabels.keySet()) {
                        if (TextUtils.isEmpty(resolvedRole) || !resolvedRole.contains(id)) {
                            continue;
                        }
                        Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                        // Placeholder values get a role cover built from the label; others get a
                        // blank user cover.
                        if (WorkflowUtil.isFieldPlaceholder(resolvedRole)) {
                            CoverLoader.loadResourceCover(holder.coverView, new WorkflowRole("", roleLabels.get(id), null));
                        } else {
                            CoverLoader.loadItemCover(holder.coverView, new User(), false);
                        }
                        holder.nameView.setText(roleLabels.get(id));
                        return;
                    }
                }
            } else if (previewType == 101) {
                String user = "";
                Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, mSigneeMapping={}", signeeMapping);
                if (signeeMapping != null) {
                    for (int i = 0; i < signeeMapping.size(); i++) {
                        if (item.getSequence() == signeeMapping.keyAt(i)) {
                            user = signeeMapping.valueAt(i);
                            break;
                        }
                    }
                }
                Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, assignedRoles={}", assignedRoles);
                if (assignedRoles != null) {
                    // Ids whose ContactInfo is null are skipped and the scan continues.
                    for (String id : assignedRoles.keySet()) {
                        if (TextUtils.isEmpty(user) || !user.contains(id)) {
                            continue;
                        }

                        ContactInfo<Entity> item1 = assignedRoles.get(id);
                        if (item1 != null) {
                            Entity entity = item1.getItem();
                            Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, show assigned role name");
                            // An entity that is neither User nor Team still returns, leaving the
                            // name as bound before.
                            if (entity instanceof User) {
                                CoverLoader.loadItemCover(holder.coverView, (User) entity, false);
                                holder.roleIcon.setVisibility(AppLifecycle.isOwnerIconShown((User) entity) ? View.VISIBLE : View.GONE);
                                holder.nameView.setText(DisplayNames.userFullName((User) entity));
                            } else if (entity instanceof Team) {
                                holder.nameView.setText(((Team) entity).getName());
                                CoverLoader.loadContactCover(holder.coverView, (Team) entity);
                                holder.roleIcon.setVisibility(AppLifecycle.isTeamOwnerIconShown((Team) entity) ? View.VISIBLE : View.GONE);
                            }
                            return;
                        }
                    }
                }
            } else if (previewType == 102) {
                // Resolved so a mocked step shows the real signee; a null actor falls through to
                // the fallback.
                User user = resolveSignee(item).getActor();
                if (user != null) {
                    if (user.isPlaceholder()) {
                        // Placeholder users are named and covered from the workflow field;
                        // getSignFlow is null unless the board is of type one hundred.
                        holder.nameView.setText(WorkflowUtil.getFieldValue(requireContext(), getSignFlow(), user.getUserId()));
                        WorkflowRole role = WorkflowUtil.findField(getSignFlow(), user.getUserId());
                        CoverLoader.loadResourceCover(holder.coverView, role);
                        holder.roleIcon.setVisibility(View.GONE);
                    } else {
                        // Owning collaborators use the user cover and the team-owner icon rule on
                        // their permissions.
                        if (user instanceof BoardCollaborator && ((BoardCollaborator) user).isOwner()) {
                            CoverLoader.loadUserCover(holder.coverView, (BoardCollaborator) user);
                            holder.roleIcon.setVisibility(AppLifecycle.isTeamOwnerIconShown(((BoardCollaborator) user).getPermissions()) ? View.VISIBLE : View.GONE);
                        } else {
                            CoverLoader.loadItemCover(holder.coverView, user, false);
                            holder.roleIcon.setVisibility(AppLifecycle.isOwnerIconShown(user) ? View.VISIBLE : View.GONE);
                        }
                        // With a mocked step and a flow binder id argument, the first role-label
                        // key contained in the user id replaces the name with that label.
                        if (signatureFile != null && stepObjectMock
                                && getArguments() != null
                                && getArguments().containsKey("extra_sr_flow_binder_id")) {
                            Board board = new Board();
                            String binderId = getArguments().getString("extra_sr_flow_binder_id");
                            board.setObjectId(binderId);
                            Workflow workflow = board.getLastWorkflow();
                            Map<String, String> roles = workflow != null ? workflow.getRoleLabels() : null;
                            if (roles != null) {
                                for (String key : roles.keySet()) {
                                    if (TextUtils.isEmpty(user.getUserId()) || !user.getUserId().contains(key)) {
                                        continue;
                                    }
                                    Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                                    holder.nameView.setText(roles.get(key));
                                    return;
                                }
                            }
                        }
                        // Reached when no role label matched or the mocked-step conditions do not
                        // hold.
                        holder.nameView.setText(DisplayNames.fallbackName(user));
                    }
                    return;
                }
            }
            // Fallback for modes 100 and 101 with no match, for a null actor in mode 102, and for
            // any other previewType.
            User item1 = item.getActor();
            CoverLoader.loadItemCover(holder.coverView, item1, false);
            String userName = DisplayNames.userFullName(item1);
            holder.nameView.setText(userName);
        }


        private class SigneeViewHolder {
            View statusMarker;
            View divider;
            MXCoverView coverView;
            AppCompatImageView roleIcon;

            TextView nameView;
            TextView timeView;
            TextView commentView;
            ImageView menuButton;
            TextView statusView;
        }
    }


    /**
     * Returns 0 without a presenter, binder or workflow, so the status-30 cancel checks never
     * apply then.
     */
    protected int getFlowStatus() {
        if (presenter != null && presenter.getBinder() != null) {
            Board board = presenter.getBinder();
            Workflow workflow = board.getLastWorkflow();
            if (workflow != null) {
                return workflow.getStatus();
            }
        }
        return 0;
    }

    /**
     * Finishes the host activity.
     */
    private void showNotice() {
        UiUtils.finishActivity(getHostActivity());
    }

    private void onSignConfirmed(DialogInterface dialog, int which) {
        showNotice();
    }

    /**
     * Confirmation with the creator's preferred name in the message; its only button finishes the
     * host activity.
     */
    @Override
    public void close() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        builder.setMessage(getString(R.string.Dialog_Title_Send_Signature_Request, title))
                .setPositiveButton(R.string.Ok, (dialog, which) -> onSignConfirmed(dialog, which));
        builder.show();
    }

    /**
     * Results arriving with no selected row are dropped; otherwise the picked contact is decoded
     * against the binder id and reported to SignActionListener.
     */
    private void onSignResult(ActivityResult result) {
        if (state.selectedItem == null) {
            return;
        }
        BinderActionUtil.handleContactPickResult(result, state.binderId, new SignActionListener(this));
    }

    /**
     * Receives the picked user and sends the signature request for the row held in state.
     */
    class SignActionListener implements ResultCallback<User> {

        final SignStatusFragment fragment;

        SignActionListener(SignStatusFragment signatureFragment) {
            fragment = signatureFragment;
        }

        /**
         * Reports the request outcome: success clears the pending selection and shows a snackbar
         * on rootView; error code 3000 opens the retry dialog in its limit form.
         */
        class SignResultListener implements ResultCallback<Void> {

            final SignActionListener actionListener;

            SignResultListener(SignActionListener addUserListener) {
                actionListener = addUserListener;
            }

            @Override
            public void onSuccess(Void o) {
                fragment.state.selectedItem = null;
                fragment.state.signee = null;
                SnackbarUtils.showSnackbarFromResId(fragment.rootView, R.string.SR_Signature_Sent, Snackbar.LENGTH_SHORT);
            }

            @Override
            public void onError2(int errorCode, String description) {
                actionListener.showError(errorCode == 3000);
            }
        }

        @Override
        public void onSuccess(User result) {
            String adminId = "";
            if (result instanceof BoardCollaborator && ((BoardCollaborator) result).isOwner()) {
                adminId = ((BoardCollaborator) result).getGroupId();
            }
            String finalAdminId = adminId;
            // A null signee means resolveSignatureItem found no matching collaborator, so a retry
            // dialog replaces the request.
            if (fragment.state.signee == null) {
                showError(false);
                return;
            }
            // The current signee's id goes as requestedById and the picked user's id as
            // requestedToId, followed by the signee's group id and adminId.
            fragment.presenter.requestSignature(
                    fragment.state.binderId,
                    fragment.state.stepItemId,
                    fragment.state.selectedItem,
                    fragment.state.signee.getUserId(),
                    result.getUserId(),
                    fragment.state.signee.getGroupId(),
                    finalAdminId,
                    new SignResultListener(this));
        }

        /**
         * Relaunches the picker for the same row; the stored row is already resolved, so resolving
         * again finds the same sequence.
         */
        private void onRetrySign(DialogInterface dialog, int which) {
            fragment.launchSign(fragment.state.selectedItem);
        }

        final void showError(boolean limitError) {
            DialogUtils.showRetryDialog(fragment.requireActivity(), limitError, (dlg, which) -> onRetrySign(dlg, which), null);
        }

        @Override
        public void onError2(int errorCode, String description) {
            // Code 120 shows the permission-denied dialog; any other code shows the retry dialog,
            // in limit form for 3000.
            if (errorCode == 120) {
                ErrorDialogUtil.showPermissionDeniedDialog(fragment.requireActivity());
            } else {
                showError(errorCode == 3000);
            }
        }

    }

    /**
     * Order matters: the row is resolved before resolveSignatureItem reads its actor. The step is
     * read from a SignDocument keyed by the state ids, and forceLegacy holds only on a
     * type-one-hundred board whose step status is 0.
     */
    final void launchSign(Submission selectedItem) {
        state.selectedItem = resolveSignee(selectedItem);
        resolveSignatureItem();
        Board binder = new Board(state.binderId);
        SignDocument sign = new SignDocument();
        sign.setObjectId(state.binderId);
        sign.setId(state.stepItemId);
        WorkflowStep step = sign.getWorkflowStep();
        boolean forceLegacy = binder.isTypeOneHundred() && step != null && step.getStatus() == 0;
        Intent intent = BinderActionUtil.createReassignIntent(requireActivity(), state.binderId, state.signee,
                !binder.isTypeOneHundred(), forceLegacy, true, true, null);
        signLauncher.launch(intent);
    }

    /**
     * Replaces all rows with the document's signees with pages and rebinds the list.
     */
    @Override
    public void refresh() {
        adapter.clear();
        adapter.addAll(signatureFile.getSigneesWithPages());
        bindAdapter(adapter);
    }

    /**
     * Binder id sources are tried in order: real signees, UserBinderVO, then "key_binder_id". Each
     * fills state.binderId only while it is empty, so the first wins, while each setBinder call
     * overrides the last. initialize runs last so state is complete.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        presenter = new SignaturePresenter();

        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
        BinderFileVO file = null;
        if (getArguments() != null) {
            Parcelable parcel = getArguments().getParcelable("BinderFileVO");
            file = ParcelUtils.unwrap(parcel);
            signatureFile = file.toSignatureFile();
            title = DisplayNames.preferredName(signatureFile.getCreator());
            Parcelable mapParcel = getArguments().getParcelable("workflow_esign_signees");
            signeeMapping = ParcelUtils.unwrap(mapParcel);
            previewType = getArguments().getInt("workflow_preview_type", 102);
            Parcelable assignRoleParcel = getArguments().getParcelable("workflow_assigned_roles");
            assignedRoles = ParcelUtils.unwrap(assignRoleParcel);
            Parcelable labelParcel = getArguments().getParcelable("workflow_role_labels");
            roleLabels = ParcelUtils.unwrap(labelParcel);

            // A mocked step takes its item id from the not-started argument; otherwise the
            // document's own id is used.
            stepObjectMock = getArguments().getBoolean("workflow_step_object_mock");
            if (stepObjectMock) {
                state.stepItemId = getArguments().getString("workflow_not_started_step_item_id");
            } else {
                state.stepItemId = signatureFile.getId();
            }

            Parcelable signeeParcel = getArguments().getParcelable("workflow_esign_real_signees");
            List<BinderSigneeVO> list = ParcelUtils.unwrap(signeeParcel);
            if (list != null && !list.isEmpty()) {
                Log.d("SignStatusFragment", "onCreate: init with real signees");
                realSignees = new ArrayList<>(list.size());
                for (BinderSigneeVO vo : list) {
                    Entity sub = vo.toBinderSignee();
                    ((List) realSignees).add(sub);
                    // The first signee whose object id is non-empty supplies the binder id.
                    if (TextUtils.isEmpty(state.binderId)) {
                        state.binderId = sub.getObjectId();
                    }
                }
            }
        }
        UserBinderVO vo = ParcelUtils.unwrap(getArguments().getParcelable("UserBinderVO"));
        if (vo != null) {
            UserBinder binder = vo.toUserBinder();
            Board board = new Board();
            board.setObjectId(binder.getBoardId());
            presenter.setBinder(board);
            if (TextUtils.isEmpty(state.binderId)) {
                state.binderId = board.getObjectId();
            }
        }
        String binderId = getArguments().getString("key_binder_id", "");
        if (!TextUtils.isEmpty(binderId)) {
            Board board = new Board();
            board.setObjectId(binderId);
            presenter.setBinder(board);
            if (TextUtils.isEmpty(state.binderId)) {
                state.binderId = binderId;
            }
        }

        if (file != null) {
            presenter.initialize(file);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in rootView so SignResultListener can anchor its snackbar.
        return rootView = inflater.inflate(R.layout.mx_layout_sign_status, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes the host activity instead of popping the fragment.
        if (item.getItemId() == android.R.id.home) {
            getHostActivity().finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onSubscribeEvent(Payload event) {
        int eid = event.getCode();
        switch (eid) {
            // Event 221 reloads realSignees from the step document built from the state ids and
            // redraws rows so resolveSignee and canSign see the new data; it is ignored when no
            // real signees were passed.
            case 221:
                if (realSignees != null && realSignees.size() > 0) {
                    SignDocument sign = new SignDocument();
                    sign.setId(state.stepItemId);
                    sign.setObjectId(state.binderId);
                    realSignees = sign.getSignees();
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (getHostActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getHostActivity()).setSupportActionBar(toolbar);
            ActionBar ab = ((AppCompatActivity) getHostActivity()).getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                // A blank title is set first, then the toolbar's first child, if it is a TextView,
                // is ellipsized in the middle before the document name is applied.
                ab.setTitle(" ");
                View child = toolbar.getChildAt(0);
                if (child instanceof TextView) {
                    ((TextView) child).setEllipsize(TextUtils.TruncateAt.MIDDLE);
                }
                ab.setTitle(signatureFile.getName());
            }
        }
        // Built before attachView so presenter callbacks such as refresh find the adapter.
        adapter = new SigneeAdapter(getContext());
        presenter.attachView(this);
    }

    /**
     * Example: on a mocked step, a row with sequence 3 maps to the real signee with sequence 3;
     * with no real signees or no match the row itself is returned.
     */
    private Submission resolveSignee(Submission selectedItem) {
        if (!stepObjectMock) {
            return selectedItem;
        }

        // a mocked step uses the real signee with the same sequence
        if (CollectionUtils.isEmpty(realSignees)) {
            return selectedItem;
        }
        for (Submission item : realSignees) {
            if (item.getSequence() == selectedItem.getSequence()) {
                return item;
            }
        }
        return selectedItem;
    }

    /**
     * Precedence: a null actor gives no signee; a placeholder or a BoardCollaborator is kept as
     * is; any other user is looked up by id among the board's users, then its active users. No
     * match leaves signee null.
     */
    private void resolveSignatureItem() {
        User user = state.selectedItem.getActor();
        if (user == null) {
            state.signee = null;
        } else if (user.isPlaceholder()) {
            state.signee = user;
        } else if (user instanceof BoardCollaborator) {
            state.signee = (BoardCollaborator) user;
        } else {
            state.signee = null;
            Board board = new Board(state.binderId);
            Collection<BoardCollaborator> users = board.getUsers();
            for (BoardCollaborator user1 : users) {
                if (user1.getUserId().equals(user.getUserId())) {
                    state.signee = user1;
                    break;
                }
            }

            if (state.signee == null) {
                users = board.getActiveUsers();
                for (BoardCollaborator user1 : users) {
                    if (user1.getUserId().equals(user.getUserId())) {
                        state.signee = user1;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the board's last workflow only for boards of type one hundred, otherwise null.
     */
    private Workflow getSignFlow(){
        Board board = new Board(state.binderId);
        Workflow workflow = null;
        if(board.isTypeOneHundred()){
            workflow = board.getLastWorkflow();
        }
        return workflow;
    }
}
