/*
 * Shows and edits the settings of one conversation: a header with covers and title, bots, members
 * and pending members, a notification switch, a mode menu, and archive, leave and invitation
 * controls. The conversation arrives as a UserBinderVO in the arguments. onCreate turns it into
 * binder and builds the presenter, the adapters and an activity-scoped ChatViewModel;
 * onViewCreated then binds every view before it calls presenter.attachView. From then on the
 * presenter drives the screen through the BinderListView callbacks, and clicks flow back as
 * presenter calls, dialogs, launched activities or calls on the host-supplied Listener. Listeners
 * and receivers registered in onCreate are removed in onDestroy, and view-bound helpers are
 * detached in onDestroyView.
 */
package app.conversation;

import app.res.R;
import app.res.FeatureFlags;
import app.interactor.AppContext;

import app.util.AppLifecycle;

import app.config.BooleanResourceCache;

import app.page.BaseFragment;

import app.binder2.AclManager;
import app.binder2.MepCoreManager;
import app.binder2.RelationManager;

import app.media2.BinderUtil;
import app.media2.DisplayNames;
import app.media2.SnackbarUtils;
import app.media2.ErrorDialogUtil;
import app.media2.WorkspaceChecks;
import app.media2.SoftKeyboardListener;

import app.livechat.MEPClientDelegate;

import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.User;
import app.model2.UserBinder;

import app.interactor.MyProfileInteractorImpl;

import app.binder.share.BotListAdapter;
import share.BotActionListener;
import app.binder.share.MemberActionListener;

import app.chat3.ChatMemberImpl;

import app.entity.ChatMemberContract;
import app.workflow.Callback;

import broadcast.BroadcastSender;
import parcel.ParcelUtils;

import contract.StartIntentSenderForResultContract;

import app.dialog.AlertDialogBuilder;

import theme.ColorUtils;


import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import com.belrazo.binder.ui.chat.InvitationController;
import com.belrazo.binder.ui.chat.ChatViewModel;
import com.belrazo.binder.ui.chat.ChatViewModelFactory;
import com.belrazo.binder.ui.chat.ReasonFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.chat.DuplicateConversationActivity;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.support.SupportActivity;
import com.belrazo.mepsdk.timeline.TimelineFeature;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;

import feed.ui.FeedFragment;
import bots.WorkspaceBotsFragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Implements BinderListView so the presenter can drive the screen, listens to app bar offsets to
 * fade the header, handles the back and edit-title clicks directly and receives
 * InvitationController events.
 */
public class ConversationSettingsFragment extends BaseFragment
        implements BinderListView, AppBarLayout.OnOffsetChangedListener, View.OnClickListener, InvitationController.Listener {

    private static final String TAG = "ConversationSettingsFragment";

    /**
     * Caps how many rows the member list and the pending list each show inline; showDiff cuts
     * longer lists with subList, and the rest is reached through the matching more row.
     */
    private static final int MAX_ITEMS = 5;

    /**
     * Context menu item ids for the mode row; menuIdToMode turns 100, 200 and 300 into modes 0, 10
     * and 20, and any other id into -1.
     */
    private static final int MENU_RED = 100;
    private static final int MENU_ORANGE = 200;
    private static final int MENU_NONE = 300;

    /**
     * Two pairs of cover views; clearList shows either the right-hand pair or the left-hand pair
     * and hides the other, so only one pair is visible at a time.
     */
    private MXCoverView coverTopLeft;
    private MXCoverView coverTopRight;
    private MXCoverView coverBottomLeft;
    private MXCoverView coverBottomRight;

    private AppCompatImageView backButton;
    private AppCompatImageView editTitleButton;

    private AppBarLayout appBar;
    private ConstraintLayout botsRow;
    private MXCoverView botsCover;
    private AppCompatTextView botsEmptyText;
    /**
     * Bound to the bots section container; appendItems hides it for an empty list, and showCount
     * uses it as the snackbar parent.
     */
    private View snackbarAnchor;
    private RecyclerView botsRecycler;
    private TextView titleText;
    private View businessRow;
    private TextView subtitleText;
    /**
     * The mode row; touches on it go through gestureDetector, and a single tap opens the context
     * menu built in onCreateContextMenu.
     */
    private View contextAnchorView;
    private TextView unreadBadge;
    private TextView statusText;
    private View teamRow;
    private MaterialSwitch notifySwitch;
    private View notifyRow;
    private TextView memberCountText;
    private TextView pendingCountText;
    private View pendingDivider;
    private View membersDivider;
    private RecyclerView membersRecycler;
    private RecyclerView pendingRecycler;
    private MemberListAdapter membersAdapter;
    private MemberListAdapter pendingAdapter;
    private View copyAnchor;
    private ExtendedFloatingActionButton addMemberFab;
    private TextView hintText;
    private View headerBackground;
    private View toolbarBackground;
    private View collapsedBar;
    private View membersRow;
    private View pendingMoreRow;
    private NestedScrollView scrollView;
    private MaterialButton inviteButton;
    private MaterialButton addMemberButton;
    private MaterialButton leaveButton;
    private View membersMoreRow;
    private View sectionContainer;
    private MaterialButton noticeButton;
    private MaterialButton notifyButton;
    private View archiveButton;
    private ChatViewModel chatViewModel;
    private SoftKeyboardListener keyboardWatcher;
    private View pendingRelationBanner;
    private InvitationController invitationController;

    private BotListAdapter botsAdapter;

    /**
     * Header colour read in onCreate; onOffsetChanged reuses its red, green and blue parts with an
     * alpha that follows the app bar offset.
     */
    private int themeColor;

    private GestureDetector gestureDetector;
    /**
     * Tri-state cache: null until updateAddMemberView first asks BinderUtil.canAddUserToMeet,
     * after which the answer is kept for the fragment's life.
     */
    private Boolean canAddMember = null;
    /**
     * Created as a ConversationSettingsPresenter in onCreate; the fragment registers itself as its
     * view in onViewCreated and detaches in onDestroyView.
     */
    private BinderItemView presenter;
    /**
     * Built from the user_binder argument in onCreate; onCreate and many handlers call its methods
     * directly, so that argument is required.
     */
    private UserBinder binder;
    /**
     * A Board holding only the conversation id, shared by all three adapters and the ChatViewModel
     * factory.
     */
    private Board binderDetail;
    /**
     * Full member list from the last showDiff, refilled in place each time and handed to
     * onShowAllMembers by the members row.
     */
    private final List<BoardCollaborator> members = new ArrayList<>();
    private Listener listener = null;

    /**
     * Scroll position saved when the soft keyboard opens and restored when it closes.
     */
    private int savedScrollY = 0;
    /**
     * Notification manager from MepCoreManager; its board listener refreshes the action buttons,
     * and its canSend result limits when dismissDialog shows the leave button.
     */
    private AclManager chatSession;
    /**
     * Pending members from the last showDiff; stays empty when showDiff gets null candidates.
     */
    private final List<BoardCollaborator> pendingMembers = new ArrayList<>();
    /**
     * Maps each adapter row action to a handler: message goes to onMemberSettingsRequested, click
     * to onMemberProfileRequested, settings to onMemberChatRequested, remove to
     * onMemberRemoveRequested, and edit straight to the host listener; onViewAction does nothing.
     */
    private final MemberActionListener memberActionListener = new MemberActionListener() {
        @Override
        public void onMemberMessage(BoardCollaborator user) {
            onMemberSettingsRequested(user);
        }

        @Override
        public void onViewAction(View view) {

        }

        @Override
        public void onMemberClick(BoardCollaborator user) {
            onMemberProfileRequested(user);
        }

        @Override
        public void onMemberSettings(BoardCollaborator user) {
            onMemberChatRequested(user);
        }

        @Override
        public void onMemberRemove(BoardCollaborator user) {
            onMemberRemoveRequested(user);
        }

        @Override
        public void onMemberEdit(BoardCollaborator user) {
            if (listener != null) {
                listener.onEditMember(user);
            }
        }
    };

    /**
     * Binds the bots row from the inflated layout, and a tap on the row opens the workspace bots
     * screen. This must run before showItems touches botsRow, botsEmptyText or botsCover.
     */
    private void bindHeader(View root) {
        botsRow = (ConstraintLayout)root.findViewById(R.id.bots_row);
        botsRow.setOnClickListener(v -> openWorkspaceBots(v));
        botsEmptyText = (AppCompatTextView) root.findViewById(R.id.bots_empty_text);
        botsCover = (MXCoverView) root.findViewById(R.id.bots_cover);
    }

    /**
     * Callbacks from the bots adapter: adding forwards the bot to presenter.addItem, while
     * selecting is first checked against the bot limit.
     */
    private final BotActionListener botActionListener = new BotActionListener() {
        @Override
        public void onBotAdded(BoardCollaborator user) {
            presenter.addItem(user);
        }

        @Override
        public void onBotSelected(BoardCollaborator user) {
            // A limit below 1 never triggers the warning. For example, with a limit of 3 and 3
            // items the dialog shows both counts and presenter.updateItem is skipped, while with 2
            // items the update goes through.
            long botLimit = ErrorDialogUtil.getBotLimit();
            int itemCount = presenter.getItemCount();
            // Warn instead of updating once the limit is already reached
            if (1 <= botLimit && botLimit <= itemCount) {
                new AlertDialogBuilder(requireContext())
                        .setTitle(R.string.alert_title)
                        .setMessage(getString(R.string.bot_limit_message, itemCount, botLimit))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            } else {
                presenter.updateItem(user);
            }
        }
    };

    /**
     * Null-safe visibility test; a missing view counts as not visible.
     */
    private boolean isViewVisible(View v) {
        if (v == null) {
            return false;
        }
        return v.getVisibility() == View.VISIBLE;
    }

    /**
     * Positive action of the per-member remove dialog; the dialog arguments are ignored and only
     * the member reaches presenter.deleteItem.
     */
    private void onRemoveMemberConfirmed(BoardCollaborator user, DialogInterface dialog, int which) {

        presenter.deleteItem(user);
    }

    /**
     * Opens WorkspaceBotsFragment in a stack activity, passing the conversation id under
     * key_binder_id.
     */
    private void openWorkspaceBots(View view) {
        Bundle args = new Bundle();
        args.putString("key_binder_id", binder.getBoardId());
        UiUtils.startStackActivity(getHostActivity(), Navigator.getActivityClass(8), WorkspaceBotsFragment.class.getName(), args, "WorkspaceBotsFragment");
    }

    private void refreshSettings() {
        dismissDialog();
    }

    /**
     * Board listener added to chatSession in onCreate and removed in onDestroy; each notification
     * reruns dismissDialog, which recomputes the add-member and leave buttons.
     */
    private final AclManager.Listener refreshListener = () -> refreshSettings();

    /**
     * Only single taps matter: onSingleTapUp opens the mode row's context menu and reports the tap
     * as consumed, and every other gesture is ignored.
     */
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // On API 24 and later the menu is anchored at the touch point; earlier versions only
            // have the overload without a position.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contextAnchorView.showContextMenu(e.getX(), e.getY());
            } else {
                contextAnchorView.showContextMenu();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    /**
     * Feeds every touch on the mode row to gestureDetector and always returns true, so the row's
     * own click and long-press handling never see the events and the menu opens only through the
     * tap path.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            return true;
        }
    };

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * fragment is created. It receives the contact input result from showPopup; only RESULT_OK
     * with data counts, and the isSuccess extra picks status 200 over 0 before the controller is
     * reset.
     */
    private final ActivityResultLauncher<Intent> resendLauncher =
            registerForActivityResult(new StartIntentSenderForResultContract(), (ActivityResult result) -> {
                Log.d(TAG, "mResendInvitedLauncher result={}", result);
                if (result.getResultCode() != Activity.RESULT_OK) {
                    return;
                }
                Intent data = result.getData();
                if (data == null) {
                    return;
                }
                if (invitationController != null) {
                    invitationController.updateStatus(data.getBooleanExtra("isSuccess", false) ? 200 : 0);
                    invitationController.reset();
                }
            });
    /**
     * Receives the reason screen result for share option 30. A cancelled result does nothing, a
     * non-empty reason_to_connect is passed on, and anything else becomes null. The controller's
     * connect button, or null without a controller, is the anchor.
     */
    private final ActivityResultLauncher<Intent> requestLauncher =
            registerForActivityResult(new StartIntentSenderForResultContract(), (ActivityResult result) -> {
                Log.d(TAG, "mSendRequestLauncher result={}", result);
                if (result.getResultCode() != Activity.RESULT_OK) {
                    return;
                }
                View shareView = invitationController != null ? invitationController.connectButton : null;
                String reason = null;
                if (result.getData() != null) {
                    reason = result.getData().getStringExtra("reason_to_connect");
                }
                if (!TextUtils.isEmpty(reason)) {
                    applyConnectResult(shareView, reason);
                    return;
                }
                applyConnectResult(shareView, null);
            });

    /**
     * Opens FeedFragment for this conversation and forwards this fragment's
     * extra_arg_is_from_timeline flag, which defaults to false.
     */
    private void openTimelineFragment(View view) {
        Bundle args = new Bundle();
        args.putString("binderId", binder.getBoardId());
        if (getArguments() != null) {
            args.putBoolean("extra_arg_is_from_timeline", getArguments().getBoolean("extra_arg_is_from_timeline", false));
        }

        UiUtils.startStackActivity(getHostActivity(),
                Navigator.getActivityClass(8),
                FeedFragment.class.getName(),
                args, FeedFragment.class.getSimpleName());

    }

    /**
     * Team row click: a local conversation only triggers onLocalBinder, and any other conversation
     * hands the presenter's subtitle to onShareLink. Nothing happens without a listener.
     */
    private void onShareClicked(View view) {
        if (listener != null) {
            if (binder != null && binder.isLocal()) {
                listener.onLocalBinder();
            } else {
                listener.onShareLink(presenter.getSubtitle());
            }
        }
    }

    private void onOptionSupport(View view) {
        SupportActivity.start(getHostActivity(), true);
    }

    private void onDuplicateClicked(View view) {
        openDuplicateConversation();
    }

    private void onArchiveClicked(View view) {
        showArchiveAlert();
    }

    public ConversationSettingsFragment() {
    }

    /**
     * Registered with BroadcastSender in onCreate and unregistered in onDestroy; the
     * action_back_to_chat_stream broadcast finishes the host activity.
     */
    BroadcastReceiver backToChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("action_back_to_chat_stream".equals(action)) {
                getHostActivity().finish();
            }
        }
    };

    /**
     * When switching on needs a premium plan, the upgrade dialog opens and the switch is forced
     * back off. That setChecked(false) fires this listener again with false, which reaches
     * presenter.setEnabledState(false).
     */
    private void onNotifyToggled(CompoundButton button, boolean notify) {
        if (notify && TimelineFeature.isPremiumRequired()) {
            TimelineFeature.showUpgradeDialog(requireContext());
            notifySwitch.setChecked(false);
        } else {
            presenter.setEnabledState(notify);
        }
    }

    /**
     * Both more rows pass the full lists kept by showDiff, not the truncated lists given to the
     * adapters; the last argument tells the host whether the list holds pending members.
     */
    private void onMembersMoreClicked(View view) {
        if (listener != null) {
            listener.onShowAllMembers(binder, members, false);
        }
    }

    private void onPendingMoreClicked(View view) {
        if (listener != null) {
            listener.onShowAllMembers(binder, pendingMembers, true);
        }
    }

    private void onOptionClicked(View view) {
        presenter.hideKeyboard();
    }

    /**
     * A third-party add-member callback from the client delegate, when set and a conversation
     * exists, takes precedence and receives the conversation id. Only otherwise does the host
     * listener get the presenter's items.
     */
    private void onAddMemberClicked(View view) {
        Callback<String> callback = ((MEPClientDelegate) AppContext.getMepClientDelegate()).getAddChatMemberListener();
        if (callback != null && binder != null) {
            Log.i(TAG, "callback to third-party for adding chat member");
            callback.onEvent(null, binder.getBoardId());
        } else if (listener != null){
            listener.onAddMembers(presenter.getItems());
        }
    }

    /**
     * When members can be managed and the current user's id is among the participants, only an
     * informational alert appears; otherwise a destructive confirmation leads to
     * presenter.clearSelection.
     */
    private void onManageMembersClicked(View view) {
        BoardCollaborator self = binderDetail.getSelfBoardUser();
        if (canManageMembers() && self != null && presenter.getParticipants().containsKey(self.getUserId())) {
            showBlockedAlert();
        } else {
            showRemoveMemberAlert();
        }
    }

    private void onLeaveClicked(View view) {
        showLeaveAlert();
    }

    private void onMuteClicked(View view) {
        toggleMuteState();
    }

    /**
     * Positive action of the archive help alert, which only closes it.
     */
    private static void doNothing(DialogInterface dialog, int which) {
    }

    private void onLeaveConfirmed(DialogInterface dialog, int which) {
        presenter.refresh();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        presenter.clearSelection();
    }

    /**
     * The entered title is trimmed, and an empty or blank result is dropped, so the dialog closes
     * without a change.
     */
    private void onTitleSaved(EditText nameEdit, DialogInterface dialog, int which) {
        String title = nameEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(title)) {
            presenter.showMessage(title);
        }
    }

    private void onTitleEditCancelled(EditText nameEdit, DialogInterface dialog, int which) {
        UiUtils.hideKeyboardFromView(requireActivity(), nameEdit);
    }

    /**
     * Both notify choices pass the inverse of the flag the archive button was set up with; they
     * differ only in the second argument, false here and true in onNotifyOnSelected.
     */
    private void onNotifyOffSelected(boolean enabled, DialogInterface dialog, int which) {
        presenter.setSelectionState(!enabled, false);
    }

    private void onNotifyOnSelected(boolean enabled, DialogInterface dialog, int which) {
        presenter.setSelectionState(!enabled, true);
    }

    /**
     * The flag chooses which workspace check feeds the dialog: true asks canManageSigns and false
     * asks canCreateSign. For example, after setLoading(true) both dialog buttons call
     * presenter.setSelectionState(false, ...).
     */
    private void onNotifyOptionClicked(boolean enabled, View view) {
        Context context = requireContext();
        boolean hasChecked = enabled ? WorkspaceChecks.canManageSigns(binder) : WorkspaceChecks.canCreateSign(binder);
        DialogUtils.showNotifyConfirm(context,
                enabled,
                hasChecked,
                (dialog, which) -> onNotifyOffSelected(enabled, dialog, which),
                (dialog, which) -> onNotifyOnSelected(enabled, dialog, which));
    }

    /**
     * Orders members by display name, ignoring case; showItems uses it to sort bots.
     */
    private static int compareMembers(BoardCollaborator m1, BoardCollaborator m2) {
        return DisplayNames.contactDisplayName(m1).compareToIgnoreCase(DisplayNames.contactDisplayName(m2));
    }

    /**
     * Hides the whole bots section for an empty list; otherwise it replaces the adapter's items
     * and redraws all rows.
     */
    @Override
    public void appendItems(List<BoardCollaborator> items) {
        if (items.isEmpty()) {
            snackbarAnchor.setVisibility(View.GONE);
        } else {
            snackbarAnchor.setVisibility(View.VISIBLE);
            botsAdapter.setItems(items);
            botsAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Ignores the passed items and only redraws both member adapters from the data they already
     * hold.
     */
    @Override
    public void showCandidates(List<? extends User> items) {
        if (membersAdapter != null) {
            membersAdapter.notifyDataSetChanged();
        }
        if (pendingAdapter != null) {
            pendingAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reports the outcome to the invitation controller as status 200 for success or 0 otherwise,
     * then resets it, the same way resendLauncher does.
     */
    @Override
    public void openChat(UserBinder binder, boolean success) {
        if (invitationController != null) {
            invitationController.updateStatus(success ? 200 : 0);
            invitationController.reset();
        }
    }

    /**
     * Shows the copy anchor only while the presenter reports read-only.
     */
    @Override
    public void dismissSpinner() {
        copyAnchor.setVisibility(presenter.isReadOnly() ? View.VISIBLE : View.GONE);
    }

    /**
     * The invite button follows presenter.isCollapsed, and the section container is recomputed
     * because its visibility depends on that button.
     */
    @Override
    public void showSpinner() {
        inviteButton.setVisibility(presenter.isCollapsed() ? View.VISIBLE : View.GONE);
        updateSectionVisibility();
    }

    /**
     * Builds the share text from the current user's name, the presenter's title and the given
     * subtitle, puts it on the clipboard as plain text and confirms with a snackbar on copyAnchor.
     */
    @Override
    public void showTitle(String subtitle) {
        String message = getString(R.string.share_link_text, DisplayNames.fallbackName(MyProfileInteractorImpl.getInstance().getCurrentUser()), presenter.getTitle(), subtitle);
        ClipboardManager clipMan = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipMan.setPrimaryClip(ClipData.newPlainText("ExampleChat", message));
        SnackbarUtils.showSnackbarFromResId(copyAnchor, R.string.copied, Snackbar.LENGTH_LONG);
    }

    /**
     * String concatenation turns the count into its decimal text.
     */
    @Override
    public void setPage(int badge) {
        if (unreadBadge != null) {
            unreadBadge.setText("" + badge);
        }
    }

    /**
     * Sets up the archive button for the given state: true shows the unarchive icon and label. The
     * click handler captures the same flag for onNotifyOptionClicked, so each call replaces the
     * previous handler.
     */
    @Override
    public void setLoading(boolean loading) {
        notifyButton.setIcon(getResources()
                .getDrawable(loading ? R.drawable.ic_unarchive : R.drawable.ic_archive));
        notifyButton.setText(loading ? R.string.unarchive : R.string.archive);
        notifyButton.setEnabled(true);
        notifyButton.setOnClickListener(v -> onNotifyOptionClicked(loading, v));
    }

    /**
     * Does nothing once the fragment has no host activity.
     */
    @Override
    public void showConfirm(int resId, DialogInterface.OnClickListener listener) {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }

        DialogUtils.showConfirmDialog(activity, resId, listener);
    }

    /**
     * setChecked here fires the switch listener when the state changes. onViewCreated calls this
     * before that listener is attached, so only later calls can reach onNotifyToggled.
     */
    @Override
    public void setActionsEnabled(boolean showNotify, boolean enabled) {
        notifyRow.setVisibility(showNotify ? View.VISIBLE : View.GONE);
        notifySwitch.setChecked(enabled);
    }

    /**
     * The bots row appears only when the session has bots or items is non-empty, and the presenter
     * also reports online. An empty list then shows the empty text instead of covers, and
     * non-empty items are sorted in place by display name before their covers load.
     */
    @Override
    public void showItems(List<BoardCollaborator> items, int count) {
        Log.d(TAG, "updateBotsView: ");
        if (!MepCoreManager.getInstance().getSessionManager().fetchBots(null).isEmpty() || !items.isEmpty()) {
            if (presenter != null && presenter.isOnline()) {
                botsRow.setVisibility(View.VISIBLE);
                if (items == null || items.isEmpty()) {
                    botsEmptyText.setVisibility(View.VISIBLE);
                    botsCover.setVisibility(View.GONE);
                } else {
                    botsEmptyText.setVisibility(View.GONE);
                    botsCover.setVisibility(View.VISIBLE);
                    Collections.sort(items, (m1, m2) -> compareMembers(m1, m2));
                    CoverLoader.loadMemberCovers(botsCover, items);
                }
                return;
            }
            botsRow.setVisibility(View.GONE);
            return;
        }
        botsRow.setVisibility(View.GONE);
    }

    /**
     * Returns early on null items, leaving both lists as they were. The count texts use count and
     * candidateCount as given, not the list sizes.
     */
    @Override
    public void showDiff(List<BoardCollaborator> items, int count, List<BoardCollaborator> candidates, int candidateCount) {
        if (items == null) {
            return;
        }
        Log.d(TAG, "updateMemberView: ");
        members.clear();
        members.addAll(items);
        pendingMembers.clear();
        if (candidates != null) {
            pendingMembers.addAll(candidates);
        }
        memberCountText.setText(AppContext.getQuantityString(binder.isBoardType100() ? R.plurals.team_member_count : R.plurals.member_count, count, count));
        // With 8 items the adapter gets the first 5 and the more row shows; with 5 or fewer the
        // adapter gets them all and the more row hides.
        if (items.size() > MAX_ITEMS) {
            membersAdapter.updateMembers(items.subList(0, MAX_ITEMS), presenter.getParticipants().keySet());
            membersMoreRow.setVisibility(View.VISIBLE);
        } else {
            membersAdapter.updateMembers(items, presenter.getParticipants().keySet());
            membersMoreRow.setVisibility(View.GONE);
        }
        // Team conversations hide the member count, the whole pending section and the members
        // divider.
        if (isTeamBinder()) {
            memberCountText.setVisibility(View.GONE);
        }
        updateAddMemberView();
        // The pending section shows only for non-team conversations with at least one candidate,
        // using the same five-row cut as the members.
        if (isTeamBinder() || candidates == null || candidates.isEmpty()) {
            pendingCountText.setVisibility(View.GONE);
            pendingDivider.setVisibility(View.GONE);
            pendingMoreRow.setVisibility(View.GONE);
        } else {
            pendingCountText.setVisibility(View.VISIBLE);
            pendingDivider.setVisibility(View.VISIBLE);
            hintText.setVisibility(View.GONE);
            pendingCountText.setText(AppContext.getQuantityString(binder.isBoardType100() ? R.plurals.team_pending_count : R.plurals.pending_count, candidateCount, candidateCount));
            if (candidates.size() > MAX_ITEMS) {
                pendingAdapter.updateMembers(candidates.subList(0, MAX_ITEMS), presenter.getParticipants().keySet());
                pendingMoreRow.setVisibility(View.VISIBLE);
            } else {
                pendingAdapter.updateMembers(candidates, presenter.getParticipants().keySet());
                pendingMoreRow.setVisibility(View.GONE);
            }
        }
        hintText.setVisibility(View.GONE);
        if (isTeamBinder()) {
            membersDivider.setVisibility(View.GONE);
        }
        updateSectionVisibility();
        // Posted to the members list, so the removable-member list is rebuilt only after the
        // current message finishes and both adapters hold their new data.
        membersRecycler.post(() -> this.filterRemovableMembers());
    }

    /**
     * Codes 100 and 200 each show a short snackbar and 110 shows an alert; any other code shows
     * nothing.
     */
    @Override
    public void showCount(int code) {
        if (code == 100) {
            Snackbar.make(snackbarAnchor, R.string.code_100_message, Snackbar.LENGTH_SHORT).show();
            return;
        }
        if (code == 110) {
            new AlertDialogBuilder(requireContext())
                    .setTitle(R.string.alert_title)
                    .setMessage(R.string.code_110_message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }
        if (code == 200) {
            Snackbar.make(snackbarAnchor, R.string.code_200_message, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Error code 100 gets its own dialog and every other code gets the generic error dialog; the
     * response text is only logged.
     */
    @Override
    public void showErrorMessage(int errorCode, String response) {
        Log.d(TAG, "showActivateError: errorCode={}, message={}", errorCode, response);

        if (errorCode == 100) {
            DialogUtils.showActivationDisabledDialog(requireContext());
        } else {
            DialogUtils.showErrorDialog(requireContext());
        }
    }

    /**
     * Relabels the archive button from binder.isArchive and shows the matching snackbar; with no
     * binder it does nothing.
     */
    @Override
    public void hideEmptyView() {
        if (binder != null) {
            notifyButton.setText(binder.isArchive() ? R.string.unarchive : R.string.archive);
            SnackbarUtils.makeSnackbarFromResId(getView(),
                    binder.isArchive() ? R.string.archived_message : R.string.unarchived_message, 0).show();
        }
    }

    /**
     * For favourites the team row follows presenter.isLocked, and otherwise it follows the
     * mode-option feature flag. The status text treats the presenter's unread count as a mode: 10
     * and 20 get their own labels and anything else gets the default.
     */
    @Override
    public void showEmptyView() {
        if (presenter.isFavorite()) {
            teamRow.setVisibility(presenter.isLocked() ? View.VISIBLE : View.GONE);
        } else {
            teamRow.setVisibility(!FeatureFlags.isModeOptionHidden() ? View.VISIBLE : View.GONE);
        }
        statusText.setText(modeToStringRes(presenter.getUnreadCount()));
    }

    /**
     * Redraws the header in turn: title editing, title text, covers, business row and subtitle,
     * then the add-member button.
     */
    @Override
    public void clearList() {
        Log.d(TAG, "updateAbstractView: ");

        // Title editing is offered only when none of these hold, so any single one of them hides
        // the edit button.
        if (presenter.isSelecting() || presenter.isAvailable() || binder.isRelation() ||
                !presenter.isLoading() || !FeatureFlags.isTitleEditEnabled() || isTeamBinder()) {
            editTitleButton.setVisibility(View.GONE);
        } else {
            editTitleButton.setVisibility(View.VISIBLE);
        }
        titleText.setText(presenter.getTitle());
        // A fresh Board carrying only the id is all the folder cover loader gets.
        if (binder.hasCover() || BinderUtil.isMultiPartyMeet(binder) || RelationManager.isCurrentUserBoard(binder)) {
            coverTopRight.setVisibility(View.VISIBLE);
            coverBottomRight.setVisibility(View.VISIBLE);

            Board board = new Board();
            board.setBoardId(binder.getBoardId());
            CoverLoader.loadFolderCover(coverTopRight, board);
            CoverLoader.loadFolderCover(coverBottomRight, board);

            coverTopLeft.setVisibility(View.GONE);
            coverBottomLeft.setVisibility(View.GONE);
        } else {
            coverTopLeft.setVisibility(View.VISIBLE);
            coverBottomLeft.setVisibility(View.VISIBLE);

            Board board = new Board();
            board.setBoardId(binder.getBoardId());
            CoverLoader.loadFolderCover(coverTopLeft, board);
            CoverLoader.loadFolderCover(coverBottomLeft, board);

            coverTopRight.setVisibility(View.GONE);
            coverBottomRight.setVisibility(View.GONE);
        }
        boolean businessBinder = AppLifecycle.isBusinessBinder(binder);
        // The business row shows only for business conversations that are not team conversations.
        businessRow.setVisibility((!businessBinder || binder.isBoardType100()) ? View.GONE : View.VISIBLE);
        subtitleText.setVisibility(presenter.isFavorite() ? View.GONE : View.VISIBLE);
        String subtitle = getString(businessBinder ? R.string.business_subtitle : R.string.default_subtitle);
        // Team conversations show the board description instead, and a width of 0 lets the
        // constraint layout size the text from its constraints.
        if (binder.isBoardType100()) {
            ViewGroup.LayoutParams params = subtitleText.getLayoutParams();
            params.width = 0;
            subtitleText.setLayoutParams(params);
            subtitle = binderDetail.getDescription();
        }
        subtitleText.setText(subtitle);
        // Whatever the favourite check above chose, an empty subtitle ends up hidden and a
        // non-empty one ends up shown.
        if (!TextUtils.isEmpty(subtitle)) {
            subtitleText.setVisibility(View.VISIBLE);
        } else {
            subtitleText.setVisibility(View.GONE);

        }
        updateAddMemberView();
    }

    @Override
    public void showTip() {
        UiUtils.showShortToastRes(getContext(), R.string.tip_message);
    }

    /**
     * Opens ContactInputFragment in MXStackActivity with a copy of the conversation, wrapped under
     * the simple name of the UserBinderVO class; the result arrives in resendLauncher.
     */
    @Override
    public void showPopup(View anchor) {
        Bundle bundle = new Bundle();
        UserBinderVO userBinderVo = new UserBinderVO();
        userBinderVo.copyFrom(binder);
        bundle.putParcelable(UserBinderVO.class.getSimpleName(), ParcelUtils.wrap(userBinderVo));
        UiUtils.launchStackActivity(getHostActivity(),
                resendLauncher,
                MXStackActivity.class,
                ContactInputFragment.class.getName(), bundle);
    }

    /**
     * For an unavailable chat the notice button shows only to the owner; otherwise it is hidden.
     * The text is set in both cases, so it is ready whenever the button is next shown.
     */
    @Override
    public void openBinder(Board object) {
        if (BinderUtil.isUnavailableChat(object)) {
            noticeButton.setVisibility(binder != null && binder.isOwner() ? View.VISIBLE : View.GONE);
            noticeButton.setText(getString(R.string.notice_unavailable));
        } else {
            hideNoticeButton();
            noticeButton.setText(getString(R.string.notice_default));
        }
    }

    @Override
    public void onStart2() {
        if (listener != null) {
            listener.onUpdated();
        }
    }

    @Override
    public void setSearchMode(boolean enabled) {
        if (chatViewModel != null) {
            chatViewModel.setSearching(enabled);
        }
    }

    /**
     * Option 30 first collects a reason through ReasonFragment and finishes in requestLauncher;
     * every other option goes straight to applyConnectResult without a reason.
     */
    @Override
    public void onShareOptionSelected(View anchor, int option) {
        if (option == 30) {
            UiUtils.launchStackActivity(requireContext(),
                    requestLauncher,
                    Navigator.getActivityClass(8),
                    ReasonFragment.class.getName(), null);
            return;
        }
        applyConnectResult(anchor, null);
    }

    /**
     * When the presenter reports selected items the call stops here; otherwise the controller is
     * dismissed and the presenter opens its menu at the invitation button.
     */
    @Override
    public void onSendInvitation(View invitationButton) {
        if (presenter != null && presenter.getSelectedItems()) {
            Log.i(TAG, "onSendInvitation: notify callback");
            return;
        }

        if (invitationController != null) {
            invitationController.dismiss();
        }
        if (presenter != null) {
            presenter.showMenu(invitationButton);
        }
    }

    /**
     * Dismisses the invitation controller before handing the anchor and the optional reason to
     * presenter.showTooltip.
     */
    private void applyConnectResult(View anchor, String share) {
        if (invitationController != null) {
            invitationController.dismiss();
        }
        if (presenter != null) {
            presenter.showTooltip(anchor, share);
        }
    }

    private void showArchiveAlert() {
        Log.d(TAG, "showArchiveQuestionAlert: ");
        String message = getString(R.string.archive_help_message);
        new AlertDialogBuilder(requireContext())
                .setTitle(R.string.archive_help_title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, which) -> doNothing(dialog, which))
                .show();
    }

    private void hideNoticeButton() {
        noticeButton.setVisibility(View.GONE);
    }

    /**
     * The read flag passed on is the result of the unavailable-chat test on the presenter's
     * conversation.
     */
    private void toggleMuteState() {
        if (presenter != null) {
            if (BinderUtil.isUnavailableChat(presenter.getBinder())) {
                presenter.setRead(true);
            } else {
                presenter.setRead(false);
            }
        }
    }

    /**
     * The positive button label is coloured with the theme's destructive colour over its whole
     * length; confirming calls presenter.refresh.
     */
    private void showLeaveAlert() {
        SpannableString message = new SpannableString(getString(R.string.leave_action));
        message.setSpan(new ForegroundColorSpan(ColorUtils.getThemeColor(requireContext(), R.attr.colorDestructive, 0)), 0,
                message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        new AlertDialogBuilder(requireContext())
                .setTitle(R.string.leave_title)
                .setMessage(R.string.leave_message)
                .setPositiveButton(message, (dialog, which) -> onLeaveConfirmed(dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Uses the same destructive styling; confirming calls presenter.clearSelection.
     */
    private void showRemoveMemberAlert() {
        SpannableString message = new SpannableString(getString(R.string.remove_action));
        message.setSpan(new ForegroundColorSpan(ColorUtils.getThemeColor(requireContext(), R.attr.colorDestructive, 0)), 0,
                message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        new AlertDialogBuilder(requireContext())
                .setTitle(R.string.remove_title)
                .setMessage(R.string.remove_message)
                .setPositiveButton(message, (dialog, which) -> onDeleteConfirmed(dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showBlockedAlert() {
        new AlertDialogBuilder(requireContext())
                .setTitle(R.string.blocked_title)
                .setMessage(R.string.blocked_message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private void showCannotRemoveAlert() {
        new AlertDialogBuilder(requireContext())
                .setTitle(R.string.cannot_remove_title)
                .setMessage(R.string.cannot_remove_message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Inflates a name editor, prefilled with the current title and fully selected. Saving goes to
     * onTitleSaved, and cancelling hides the soft keyboard from the editor.
     */
    private void showEditTitleDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_edit_name, null);

        EditText editor = (EditText)view.findViewById(R.id.name_edit);
        TextInputLayout nameLayout = (TextInputLayout)view.findViewById(R.id.name_layout);

        nameLayout.setHint(AppContext.getResourceString(R.string.name_hint));

        editor.setText(presenter.getTitle());
        editor.selectAll();

        new AlertDialogBuilder(requireContext())
                .setTitle(MXKtxKt.capitalizeSentence(getString(R.string.edit_name_title)))
                .setView(view)
                .setPositiveButton(R.string.save, (dialog, which) -> onTitleSaved(editor, dialog, which))
                .setNegativeButton(R.string.cancel, (dialog, which) -> onTitleEditCancelled(editor, dialog, which))
                .show();
    }

    /**
     * Inverse of the items added in onCreateContextMenu. For example, MENU_ORANGE (200) gives mode
     * 10, for which modeToStringRes returns mode_option_10. The value -1 marks ids from other
     * menus.
     */
    private static int menuIdToMode(int menuId) {
        if (menuId == MENU_RED) {
            return 0;
        }
        if (menuId == MENU_ORANGE) {
            return 10;
        }
        if (menuId == MENU_NONE) {
            return 20;
        }
        return -1;
    }

    /**
     * Mode 0 from MENU_RED falls into the default case, which matches the default label that item
     * carries in the menu.
     */
    private int modeToStringRes(int mode) {
        switch (mode) {
            case 10:
                return R.string.mode_option_10;
            case 20:
                return R.string.mode_option_20;
            default:
                return R.string.mode_option_default;
        }
    }

    /**
     * The button shows only for non-team conversations when the presenter is dirty and adding is
     * allowed, and it is disabled for local or missing conversations. presenter.isExpanded decides
     * whether it extends with a team or regular label or shrinks to its icon.
     */
    private void updateAddMemberView() {
        if (canAddMember == null) {
            canAddMember = BinderUtil.canAddUserToMeet(binder);
        }

        Log.d(TAG, "updateAddMemberView: mCanAddUserInChat={}", canAddMember);

        if (!isTeamBinder() && presenter.isDirty() && canAddMember) {
            addMemberFab.setVisibility(View.VISIBLE);
            boolean enable = binder != null && !binder.isLocal();
            addMemberFab.setEnabled(enable);
            if (presenter.isExpanded()) {
                addMemberFab.setText((binder != null && binder.isBoardType100()) ? R.string.add_team_member :
                        R.string.add_member);
                addMemberFab.extend();
            } else {
                addMemberFab.shrink();
            }
        } else {
            addMemberFab.setVisibility(View.GONE);
        }
    }

    /**
     * The container shows when at least one of the invite, add-member and leave buttons is
     * visible, and the members more row is hidden or the pending divider is visible. For example,
     * a visible leave button with a visible more row and a hidden divider still hides it.
     */
    private void updateSectionVisibility() {
        if (sectionContainer != null) {
            if ((isViewVisible(inviteButton) || isViewVisible(addMemberButton) || isViewVisible(leaveButton))
                    && (!isViewVisible(membersMoreRow) || isViewVisible(pendingDivider))) {
                sectionContainer.setVisibility(View.VISIBLE);
            } else {
                sectionContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The presenter's checked state decides which rule applies: the invite-required check on the
     * board detail, or the call-pending check on the conversation.
     */
    private boolean canManageMembers() {
        if (presenter.isChecked()) {
            return BinderUtil.isInviteRequired(binderDetail);
        }
        return BinderUtil.isCallPending(binder);
    }

    /**
     * Collects the members held by both adapters into a new list, drops owners and hands the rest
     * to presenter.setItems, leaving the adapters' own lists untouched.
     */
    private void filterRemovableMembers() {
        if (presenter != null) {
            List<BoardCollaborator> items = new ArrayList<>();
            items.addAll(membersAdapter.getMembers());
            items.addAll(pendingAdapter.getMembers());
            Iterator<BoardCollaborator> iterator = items.listIterator();
            while (iterator.hasNext()) {
                BoardCollaborator member = iterator.next();
                if (member.isOwner()) {
                    iterator.remove();
                }
            }
            presenter.setItems(items);
        }
    }

    /**
     * Reached from the adapter's message action; passes the member to presenter.removeItem.
     */
    private void onMemberSettingsRequested(BoardCollaborator user) {
        presenter.removeItem(user);
    }

    private void onMemberChatRequested(BoardCollaborator user) {
        if (listener != null) {
            listener.onChatWithMember(user);
        }
    }

    /**
     * Checks run in order. A local conversation with a listener only gets onLocalBinder, a null
     * member stops, and a third-party remove callback takes over. While members can be managed, a
     * participant gets the cannot-remove alert; anyone else gets a named confirmation that ends in
     * presenter.deleteItem.
     */
    private void onMemberRemoveRequested(BoardCollaborator user) {
        if (listener != null && binder != null && binder.isLocal()) {
            listener.onLocalBinder();
            return;
        }
        if (user == null) {
            return;
        }
        Callback<ChatMemberContract> callback = ((MEPClientDelegate) AppContext.getMepClientDelegate()).getRemoveChatMemberListener();
        if (callback != null) {
            Log.i(TAG, "callback to third-party for removing chat member");
            callback.onEvent(null, new ChatMemberImpl(user));
            return;
        }
        if (canManageMembers() && presenter.getParticipants().containsKey(user.getIdentifier())) {
            showCannotRemoveAlert();
        } else {
            new AlertDialogBuilder(requireContext())
                    .setMessage(getString(R.string.remove_member_confirm, DisplayNames.contactDisplayName(user)))
                    .setPositiveButton(R.string.remove, (dialog, which) -> onRemoveMemberConfirmed(user, dialog, which))
                    .setNegativeButton(R.string.dialog_negative, null)
                    .show();
        }
    }

    /**
     * Owners open the team profile with their permissions. For anyone else, a disabled or deleted
     * user, a disabled show_profile_details flag, a manageable user in an inbox conversation or a
     * missing host activity each stop the call before the profile details screen opens.
     */
    private void onMemberProfileRequested(BoardCollaborator user) {
        if (user.isOwner()) {
            Intent intent = TeamProfileDetailsActivity.createIntent(getHostActivity(), user.getPermissions(), binderDetail, true);
            startActivity(intent);
            return;
        }
        if (user.isDisabled() || user.isBoardUserDeleted()) {
            return;
        }
        if (!BooleanResourceCache.getInstance().isEnabled(R.bool.show_profile_details)) {
            return;
        }
        if (binder != null && binder.isInbox() && user.isManageable()) {
            return;
        }
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        Intent intent = ProfileDetailsActivity.newIntentWithBinderObject(
                activity, user, binderDetail, true, true);
        startActivity(intent);
    }

    /**
     * Passes a copy of the conversation under user_binder, the same key onCreate reads.
     */
    private void openDuplicateConversation() {
        Bundle bundle = new Bundle();
        UserBinderVO userBinderVo = new UserBinderVO();
        userBinderVo.copyFrom(binder);
        bundle.putParcelable("user_binder", ParcelUtils.wrap(userBinderVo));
        Intent intent = new Intent(getHostActivity(), DuplicateConversationActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private boolean isTeamBinder() {
        return binder != null && binder.isBoardType100();
    }

    /**
     * The header alpha grows with the collapsed fraction: with a range of 300 and an offset of
     * -240 it is (int)(0.8 * 255) = 204. Past half the range the collapsed bar shows and the
     * toolbar alpha is twice the remaining distance capped at 255, here 60 * 2 = 120. At exactly
     * 150 the bar stays invisible.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        int abs = Math.abs(offset);
        int range = appBarLayout.getTotalScrollRange();
        // Fade the header background in as the app bar collapses
        float persent = Math.abs(offset / (float)range);
        int alpha = (int) (persent * 255);
        Log.v(TAG, "scroll={}, alpha={}", persent, alpha);
        int color = Color.argb(alpha, Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor));
        int color2 = Color.argb(Math.min(Math.max(range - abs, 0) * 2, 255), Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor));
        if (abs > range / 2) {
            collapsedBar.setVisibility(View.VISIBLE);
            toolbarBackground.setBackgroundColor(color2);
        } else {
            collapsedBar.setVisibility(View.INVISIBLE);
        }
        headerBackground.setBackgroundColor(color);
    }

    /**
     * Shows the add-member button when the presenter is pinned and the leave button when it is
     * muted, the latter only while chatSession can send. Both hide when neither holds, and the
     * section container is then recomputed.
     */
    @Override
    public void dismissDialog() {
        boolean isPinned = presenter.isPinned();
        boolean isMuted = presenter.isMuted();
        if (chatSession != null) {
            isMuted = isMuted && chatSession.canSend();
        }
        if (!isPinned && !isMuted) {
            addMemberButton.setVisibility(View.GONE);
            leaveButton.setVisibility(View.GONE);
        } else {
            addMemberButton.setVisibility(isPinned ? View.VISIBLE : View.GONE);
            leaveButton.setVisibility(isMuted ? View.VISIBLE : View.GONE);
        }
        updateSectionVisibility();
    }

    /**
     * The pending-relation banner shows only while refreshing and while the presenter allows
     * editing, which counts as true when there is no presenter; refreshing also resets the
     * invitation controller.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
        if (pendingRelationBanner != null) {
            boolean editable = presenter != null ? presenter.isEditable() : true;
            Log.i(TAG, "onUserRelationPending: canShow={}", editable);
            pendingRelationBanner.setVisibility(refreshing && editable ? View.VISIBLE : View.GONE);
        }
        if (refreshing && invitationController != null) {
            invitationController.reset();
        }
    }

    /**
     * Order matters: binder must come from the arguments before the presenter is initialized and
     * before binderDetail copies its id. The ChatViewModel is scoped to the host activity, so the
     * factory is only used when that activity does not have one yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        chatSession = MepCoreManager.getInstance().getNotificationManager();
        chatSession.addBoardListener(refreshListener);


        IntentFilter filter = new IntentFilter("action_back_to_chat_stream");
        BroadcastSender.getInstance(getContext()).registerReceiver(backToChatReceiver, filter);

        if (getArguments() != null) {
            Object object = ParcelUtils.unwrap(getArguments().getParcelable("user_binder"));
            if (object instanceof UserBinderVO) {
                binder = ((UserBinderVO) object).toUserBinder();
            }
        }
        presenter = new ConversationSettingsPresenter();
        presenter.initialize(binder);

        themeColor = getResources().getColor(R.color.header_color);

        binderDetail = new Board();
        binderDetail.setBoardId(binder.getBoardId());

        botsAdapter = new BotListAdapter(requireContext(), binderDetail, botActionListener);
        membersAdapter = new MemberListAdapter(requireContext(), binderDetail, false, memberActionListener);
        pendingAdapter = new MemberListAdapter(requireContext(), binderDetail, true, memberActionListener);

        ChatViewModelFactory factory = new ChatViewModelFactory(ChatViewModel.forBinder(binderDetail));

        chatViewModel = new ViewModelProvider(requireActivity(), factory).get(ChatViewModel.class);
        chatViewModel.load();
    }

    /**
     * Undoes the work of onCreate: cleans up the presenter, removes the board listener and
     * unregisters the back-to-chat receiver.
     */
    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
        }
        if (chatSession != null) {
            chatSession.removeBoardListener(refreshListener);
        }
        BroadcastSender.getInstance(getContext()).unregisterReceiver(backToChatReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_conversation_settings, container, false);
    }

    /**
     * Binds views and click handlers and sets their first visibility. presenter.attachView comes
     * last, so every view the BinderListView callbacks touch is already bound if the presenter
     * calls back at once.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity)getHostActivity();
        if (null != activity) {
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(null);

            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (null != actionBar) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                // The options menu is enabled only when the host provides an action bar.
                setHasOptionsMenu(true);
            }
        }
        coverTopLeft = view.findViewById(R.id.cover_top_left);
        coverTopRight = view.findViewById(R.id.cover_top_right);
        coverBottomLeft = view.findViewById(R.id.cover_bottom_left);
        coverBottomRight = view.findViewById(R.id.cover_bottom_right);

        appBar = view.findViewById(R.id.app_bar);
        appBar.addOnOffsetChangedListener(this);

        backButton = view.findViewById(R.id.back_button);
        editTitleButton = view.findViewById(R.id.edit_title_button);

        backButton.setOnClickListener(this);
        editTitleButton.setOnClickListener(this);

        headerBackground = view.findViewById(R.id.header_background);
        toolbarBackground = view.findViewById(R.id.toolbar_background);
        collapsedBar = view.findViewById(R.id.collapsed_bar);

        snackbarAnchor = view.findViewById(R.id.bots_section);
        botsRecycler = view.findViewById(R.id.bots_list);
        botsRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        botsRecycler.setNestedScrollingEnabled(false);
        botsRecycler.setAdapter(botsAdapter);

        titleText = view.findViewById(R.id.title_text);

        businessRow = view.findViewById(R.id.business_row);
        subtitleText = view.findViewById(R.id.subtitle_text);

        contextAnchorView = view.findViewById(R.id.mode_row);
        contextAnchorView.setVisibility(FeatureFlags.isModeOptionHidden() ? View.GONE : View.VISIBLE);
        gestureDetector = new GestureDetector(contextAnchorView.getContext(), gestureListener);
        contextAnchorView.setOnTouchListener(touchListener);
        // Registering gives the mode row the context menu that the gesture listener opens with
        // showContextMenu.
        registerForContextMenu(contextAnchorView);

        unreadBadge = view.findViewById(R.id.unread_badge);
        // The timeline row follows presenter.isArchived and opens the feed screen when tapped.
        view.findViewById(R.id.timeline_row).setVisibility(presenter.isArchived() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.timeline_row).setOnClickListener(v -> openTimelineFragment(v));
        statusText = view.findViewById(R.id.status_text);
        teamRow = view.findViewById(R.id.team_row);
        // The team row gets its click handler only when the presenter reports recording.
        if (presenter.isRecording()) {
            teamRow.setVisibility(View.VISIBLE);
            teamRow.setOnClickListener(v -> onShareClicked(v));
        } else {
            teamRow.setVisibility(View.GONE);
        }
        bindHeader(view);
        notifySwitch = view.findViewById(R.id.notify_switch);
        notifyRow = view.findViewById(R.id.notify_row);
        // The initial switch state is applied before the change listener below is attached, so it
        // does not reach onNotifyToggled.
        setActionsEnabled(TimelineFeature.canToggleNotify(binder), binder != null && binder.isFavorite());
        notifySwitch.setOnCheckedChangeListener((button, checked) -> {
            onNotifyToggled(button, checked);
        });
        memberCountText = view.findViewById(R.id.member_count_text);
        membersDivider = view.findViewById(R.id.members_divider);
        membersRecycler = view.findViewById(R.id.members_list);
        membersRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        membersRecycler.setNestedScrollingEnabled(false);
        membersRecycler.setAdapter(membersAdapter);

        pendingCountText = view.findViewById(R.id.pending_count_text);
        pendingRecycler = view.findViewById(R.id.pending_list);
        pendingRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        pendingRecycler.setNestedScrollingEnabled(false);
        pendingRecycler.setAdapter(pendingAdapter);
        membersMoreRow = view.findViewById(R.id.members_more);
        membersRow = view.findViewById(R.id.members_row);
        membersRow.setOnClickListener(v -> onMembersMoreClicked(v));
        pendingMoreRow = view.findViewById(R.id.pending_more);
        pendingMoreRow.setOnClickListener(v -> onPendingMoreClicked(v));
        pendingDivider = view.findViewById(R.id.pending_divider);
        copyAnchor = view.findViewById(R.id.copy_anchor);
        view.findViewById(R.id.option_row).setOnClickListener(v -> onOptionClicked(v));
        addMemberFab = view.findViewById(R.id.add_member_fab);
        addMemberFab.setOnClickListener(v -> onAddMemberClicked(v));

        hintText = view.findViewById(R.id.hint_text);
        addMemberButton = view.findViewById(R.id.add_member_button);
        addMemberButton.setOnClickListener(v -> onManageMembersClicked(v));
        leaveButton = view.findViewById(R.id.leave_button);
        leaveButton.setOnClickListener(v -> onLeaveClicked(v));
        noticeButton = view.findViewById(R.id.notice_button);
        hideNoticeButton();
        noticeButton.setOnClickListener(v -> onMuteClicked(v));
        MaterialButton supportButton = view.findViewById(R.id.support_button);
        supportButton.setOnClickListener(v -> onOptionSupport(v));
        // Without the show_support flag the button keeps the visibility set in the layout.
        if (BooleanResourceCache.getInstance().isEnabled(R.bool.show_support)) {
            supportButton.setVisibility(View.VISIBLE);
        }
        scrollView = view.findViewById(R.id.scroll_view);
        // Keeps the scroll position across the soft keyboard: it is saved on show and smoothly
        // restored on hide, and the watcher is detached in onDestroyView.
        keyboardWatcher = SoftKeyboardListener.attach(getHostActivity(), new SoftKeyboardListener.SoftKeyboardCallback() {
            @Override
            public void onKeyboardShow(int keyboardHeight) {
                savedScrollY = scrollView.getScrollY();
            }

            @Override
            public void onKeyboardHide(int keyboardHeight) {
                scrollView.smoothScrollTo(0, savedScrollY);
            }
        });

        pendingRelationBanner = view.findViewById(R.id.pending_relation_banner);
        // The controller works with the activity-scoped view model and the banner and reports back
        // to this fragment as its listener; the banner starts hidden until setRefreshing shows it.
        invitationController = new InvitationController();
        invitationController.attach(getHostActivity(), chatViewModel, pendingRelationBanner, binder.getSocialType(), this);
        pendingRelationBanner.setVisibility(View.GONE);

        sectionContainer = view.findViewById(R.id.section_container);
        // Starts hidden; updateSectionVisibility decides later whether it shows.
        sectionContainer.setVisibility(View.GONE);
        inviteButton = (MaterialButton) view.findViewById(R.id.invite_button);
        inviteButton.setOnClickListener(v -> onDuplicateClicked(v));
        notifyButton = (MaterialButton) view.findViewById(R.id.notify_button);
        archiveButton = view.findViewById(R.id.archive_button);
        archiveButton.setOnClickListener(v -> onArchiveClicked(v));
        // A feature flag hides both archive buttons. Otherwise they show for editable workspaces
        // or archived conversations and are set up for the current archive state; in any other
        // case they keep the layout's visibility.
        if (FeatureFlags.isArchiveHidden()) {
            notifyButton.setVisibility(View.GONE);
            archiveButton.setVisibility(View.GONE);
        } else if (WorkspaceChecks.isEditableWorkspace(binder) || binder.isArchive()) {
            notifyButton.setVisibility(View.VISIBLE);
            archiveButton.setVisibility(View.VISIBLE);
            setLoading(binder.isArchive());
        }
        presenter.attachView(this);
    }

    /**
     * The hidden state, the user-visible hint and onStart all feed presenter.setVisible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        presenter.setVisible(!hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        presenter.setVisible(isVisibleToUser);
    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.setVisible(true);
    }

    /**
     * Releases the view-bound helpers; the presenter itself lives on until onDestroy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        keyboardWatcher.detach();
        presenter.detachView();
    }

    /**
     * Adds the three mode items only for the mode row; other views get just what the superclass
     * adds.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v == contextAnchorView) {
            menu.add(Menu.NONE, MENU_RED, Menu.NONE, R.string.mode_option_default);
            menu.add(Menu.NONE, MENU_ORANGE, Menu.NONE, R.string.mode_option_10);
            menu.add(Menu.NONE, MENU_NONE, Menu.NONE, R.string.mode_option_20);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Ids outside the mode menu map to -1 and are left to the superclass. A mode item is checked,
     * and its mode goes to presenter.setColor.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int mode = menuIdToMode(item.getItemId());
        if (mode != -1) {
            item.setChecked(true);
            presenter.setColor(mode);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Handles the two views that registered this fragment as their click listener; back is
     * forwarded to the host only when a listener is set.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_button) {
            if (listener != null) {
                listener.onBackClicked();
            }
            return;
        }
        if (id == R.id.edit_title_button) {
            showEditTitleDialog();
        }
    }

    @Override
    public void showConfirmDialogPlaceholderGuard() {
    }

    /**
     * Refreshes through the presenter, when one exists.
     */
    @Override
    public void reload() {
        if (presenter != null) {
            presenter.refresh();
        }
    }

    /**
     * Set by the host; each call into it checks for null first.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks to the hosting screen for navigation and for actions this fragment leaves to its
     * host.
     */
    public interface Listener {
        void onBackClicked();

        void onAddMembers(List<BoardCollaborator> members);

        void onEditMember(BoardCollaborator member);

        void onChatWithMember(BoardCollaborator member);

        /**
         * pending is true when the list comes from the pending more row.
         */
        void onShowAllMembers(UserBinder binder, List<BoardCollaborator> members, boolean pending);

        void onUpdated();

        void onShareLink(String webLink);

        /**
         * Called instead of sharing or removing a member when the conversation is local.
         */
        void onLocalBinder();
    }
}
