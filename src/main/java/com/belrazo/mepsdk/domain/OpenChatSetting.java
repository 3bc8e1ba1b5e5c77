/*
 * Opens a conversation-settings screen for a UserBinder and runs its member actions there.
 * Executing the task builds an intent carrying a parcelable copy of the binder and starts
 * ChatSettingActivity. The activity stacks fragments in one container: the settings root, the full
 * member list, the add-members picker, member detail and email sharing. Two listener objects route
 * fragment events to the activity. Adding members goes from showInviteMembers to onResult,
 * prepareInvite and sendInvite. Reassigning goes from startReassign to reassignLauncher,
 * onReassignResult and ReassignRequestCallback, which share reassignMember and chatMembers with
 * the activity.
 */
package com.belrazo.mepsdk.domain;

import app.chat.CallbackTask;

import app.page.BaseActivity;

import app.res.R;

import app.conversation.AddMembersFragment;
import app.conversation.ConversationSettingsFragment;
import app.conversation.ConversationMembersFragment;
import app.conversation.EmailContactFragment;
import app.conversation.LoaderHost;
import app.conversation.MemberInviteFragment;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.contact.ContactInfo;

import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.util.Log;

import contract.StartIntentSenderForResultContract;

import app.media2.BinderActionUtil;
import app.media2.BinderUtil;
import app.media2.ErrorDialogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Team;
import app.model2.UserBinder;
import app.model2.User;

import app.interactor.BoardCreator;
import app.interactor.BoardFlowApi;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

import parcel.ParcelUtils;

import app.request.ChatSearchRequest;

import app.text.StringUtils;


/**
 * execute only builds the intent and starts the activity; the MeetCallback is handed to the
 * CallbackTask base.
 */
public class OpenChatSetting extends CallbackTask<UserBinder, MeetCallback<Void>> {

    private Context context;
    private boolean extraIsFromTimeline;

    public OpenChatSetting(Context context, MeetCallback<Void> callback, boolean isFromTimeline) {
        super(callback);
        this.context = context;
        this.extraIsFromTimeline = isFromTimeline;
    }

    @Override
    public void execute(UserBinder params) {
        // newIntent adds FLAG_ACTIVITY_NEW_TASK when context is an Application, because Android
        // requires a new task to start an activity from a non-activity context.
        Intent intent = ChatSettingActivity.newIntent(context, params, extraIsFromTimeline);
        context.startActivity(intent);
    }

    /**
     * Implements LoaderHost.Callback so that the add-members picker delivers its selection to
     * onResult.
     */
    public static class ChatSettingActivity extends BaseActivity implements LoaderHost.Callback {

        /**
         * These five tags mark the fragments this activity manages; isRootFragmentTag and
         * backStackListener tell managed fragments from any others by these tags alone.
         */
        private static final String chatTag = ConversationSettingsFragment.class.getSimpleName();
        private static final String emailTag = EmailContactFragment.class.getSimpleName();
        private static final String membersTag = ConversationMembersFragment.class.getSimpleName();
        private static final String inviteTag = AddMembersFragment.class.getSimpleName();
        private static final String memberDetailTag = MemberInviteFragment.class.getSimpleName();
        private ConversationSettingsFragment chatFragment;
        private LoaderHost inviteFragment;
        /**
         * Created on the first invite and released and nulled in onDestroy; sendInvite does
         * nothing while it is null.
         */
        private BoardFlowApi inviteController;
        /**
         * Rebuilt from the "chat" extra in onCreate and left null when that extra is missing or is
         * not a UserBinderVO; showInviteMembers reads it without a null check.
         */
        private UserBinder userBinder;
        /**
         * A Board holding only the binder's board id, built in onCreate. It is package-private so
         * the reassign callbacks can read it for the board id, member lookup and permission map.
         */
        Board chatMembers;
        /**
         * The member whose actions are being reassigned. startReassign sets it and
         * ReassignResultCallback clears it on success. It is not saved in instance state, so after
         * recreation it starts out null.
         */
        BoardCollaborator reassignMember;

        /**
         * Wired to ConversationMembersFragment; onMemberChat starts a reassign, not a chat.
         */
        private final ConversationMembersFragment.ConversationSettingsListener memberListener =
                new ConversationMembersFragment.ConversationSettingsListener() {
                    @Override
                    public void onAddMembers(List<BoardCollaborator> members) {
                        showInviteMembers(members);
                    }

                    // onMemberMessage opens the same member detail screen that
                    // chatListener.onEditMember opens.
                    @Override
                    public void onMemberMessage(BoardCollaborator member) {
                        chatListener.onEditMember(member);
                    }

                    @Override
                    public void onMemberChat(BoardCollaborator member) {
                        startReassign(member);
                    }

                };

        /**
         * Registered as a field initializer so the registration happens before the activity
         * reaches STARTED, which registerForActivityResult requires.
         */
        private final ActivityResultLauncher<Intent> reassignLauncher = registerForActivityResult(
                new StartIntentSenderForResultContract(), result -> onReassignResult(result));

        private void onReassignResult(ActivityResult result) {
            Log.d("ChatSettingActivity", "mReassignActionLauncher result={}", result);
            // A result that arrives with no recorded member is dropped, so the board id is never
            // looked up for it.
            if (reassignMember == null) {
                return;
            }
            BinderActionUtil.handleContactPickResult(
                    result, chatMembers.getId(), new ReassignRequestCallback(this));
        }

        /**
         * Adds the picker to the back stack first and fills in its arguments and listener
         * afterwards. This works because commit() only schedules the transaction, so the fragment
         * is not yet created when setArguments runs.
         */
        private void showInviteMembers(List<BoardCollaborator> members) {
            AddMembersFragment fragment = new AddMembersFragment();
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.id_fragment_content, fragment, inviteTag)
                .addToBackStack(null)
                .commit();

            Bundle bundle = new Bundle();
            // A null or empty list leaves out both preselection keys, so the picker opens with
            // nothing preselected.
            if (members != null && !members.isEmpty()) {
                List<UserObjectVO> initialMembers = new ArrayList<>();
                List<Parcelable> teamMembers = new ArrayList<>();
                for (BoardCollaborator member : members) {
                    // Example: members A (isOwner), B (not owner, isFromTeam) and C (neither).
                    // extra_invited_members gets A and C. initial_members gets a team built from
                    // A's permissions, then B and C as BinderMemberVO.
                    if (member.isOwner()) {
                        initialMembers.add(UserObjectVO.from(member));
                        teamMembers.add(
                                ParcelUtils.wrap(UserTeamVO.from(member.getPermissions())));
                    } else {
                        if (!member.isFromTeam()) {
                            initialMembers.add(UserObjectVO.from(member));
                        }
                        teamMembers.add(ParcelUtils.wrap(BinderMemberVO.from(member)));
                    }
                }
                bundle.putParcelable(
                        "extra_invited_members",
                        ParcelUtils.wrap(initialMembers));
                bundle.putParcelableArrayList("initial_members", new ArrayList<>(teamMembers));
            }

            bundle.putInt("choiceMode", 1);
            // A user who is not internal always gets 2. An internal user gets 5 for relation,
            // inbox or conversation binders and 15 for any other binder. For example, an internal
            // user with an inbox binder gets 5.
            int choiceType =
                    !MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser()
                            ? 2
                            : userBinder.isRelation() || userBinder.isInbox() || userBinder.isConversation()
                                    ? 5
                                    : 15;
            bundle.putInt("contact_type", choiceType);
            // invite_type is set only for binders where isBoardType100 is true; for other binders
            // the key is left out.
            if (userBinder.isBoardType100()) {
                bundle.putInt("invite_type", 27);
            }
            fragment.setArguments(bundle);
            ChatSettingActivity.this.inviteFragment = fragment;
            // Routes the picker's selection back to onResult.
            fragment.setResultListener(this);
        }

        private void onInviteSentSuccess() {
            Log.i("ChatSettingActivity", "onInviteSentSuccess");
            // onBackPressed pops the picker back to the screen below, or finishes if only one
            // back-stack entry remains.
            ChatSettingActivity.this.onBackPressed();
        }

        private void showOwnerDelegateHint() {
            UiUtils.showShortToastRes(this, R.string.owner_delegate_hint);
        }

        @Override
        public void onResult(
                List<ContactInfo> contacts,
                List<Object> disabledItems,
                int contactCount,
                Bundle args) {
            // A limit of 0 disables the check. Example: with a limit of 50, picking 51 contacts
            // shows the limit dialog and sends nothing, while 50 goes on to prepareInvite.
            long chatMemberLimit = ErrorDialogUtil.getLimit();
            if (contactCount > chatMemberLimit && chatMemberLimit != 0) {
                ErrorDialogUtil.showLimitDialog(this, contactCount, chatMemberLimit, 0);
                return;
            }
            prepareInvite(contacts);
        }

        /**
         * On the first call the controller is created and initialised with the binder, and the
         * invite goes out only when the controller reports onOnlineChanged. The adapter captures
         * this call's contacts, so each such event sends an invite built from them. Later calls
         * skip that wait and send at once.
         */
        private void prepareInvite(List<ContactInfo> contacts) {
            if (inviteController == null) {
                inviteController = new BoardCreator();
                inviteController.setChangeListener(
                        new BoardFlowApi.FlowChangeAdapter() {
                            @Override
                            public void onOnlineChanged(boolean isSpam) {
                                ChatSettingActivity.this.sendInvite(buildInviteRequest(contacts));
                            }
                        });
                inviteController.init(this.userBinder, null);
            } else {
                ChatSettingActivity.this.sendInvite(buildInviteRequest(contacts));
            }
        }

        /**
         * Each contact lands in at most one list, tried in this order. A User with a non-empty
         * user id goes to userIds. A Team with a non-empty team id goes to teamIds. Any other
         * contact goes to emails if getEmail2 is non-empty, and is dropped otherwise. For example,
         * a User with an empty id but an email is sent by email.
         */
        private ChatSearchRequest buildInviteRequest(List<ContactInfo> contacts) {
            ChatSearchRequest request = new ChatSearchRequest();
            List<String> emails = new ArrayList<>();
            List<String> userIds = new ArrayList<>();
            List<String> teamIds = new ArrayList<>();
            // Passed as the phone-number list; nothing is added to it here.
            ArrayList<String> others = new ArrayList<>();
            request.setEmails(emails);
            request.setUserIds(userIds);
            request.setTeamIds(teamIds);
            request.setPhoneNumbers(others);

            for (ContactInfo contact : contacts) {
                Object obj = contact.getItem();
                if (obj instanceof User) {
                    String userId = ((User) obj).getUserId();
                    if (!StringUtils.isEmpty(userId)) {
                        userIds.add(userId);
                        continue;
                    }
                }
                if (obj instanceof Team) {
                    String teamId = ((Team) obj).getTeamId();
                    if (!StringUtils.isEmpty(teamId)) {
                        teamIds.add(teamId);
                        continue;
                    }
                }
                if (!StringUtils.isEmpty(contact.getEmail2())) {
                    emails.add(contact.getEmail2());
                }
            }
            return request;
        }

        private void showFeatureUnavailableDialog() {
            CommonDialog.Builder builder = new CommonDialog.Builder(this);
            builder.setTitle(R.string.feature_unavailable_title);
            builder.setMessage(R.string.feature_unavailable_message);
            builder.setPositiveButton(R.string.button_ok, this);
            super.showDialog(builder.build(), "feature_unavailable_dlg");
        }

        /**
         * Records the member before launching so that onReassignResult and the reassign callbacks
         * know whose actions to move. It needs chatMembers to be non-null. Both listeners call it,
         * and so does the retry button of the reassign error dialog.
         */
        final void startReassign(BoardCollaborator member) {
            reassignMember = member;
            Intent intent =
                    BinderActionUtil.createReassignIntentForAssignee(
                            ChatSettingActivity.this,
                            chatMembers.getId(),
                            reassignMember,
                            false,
                            false,
                            true,
                            null);
            reassignLauncher.launch(intent);
        }

        // Shows the topmost managed fragment and hides the one below it; finishes when none is left.
        private final FragmentManager.OnBackStackChangedListener backStackListener =
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        FragmentManager fm =
                                ChatSettingActivity.this.getSupportFragmentManager();
                        // Copied so that entries can be removed without touching the manager's own
                        // list.
                        List<Fragment> fragments = new ArrayList<>(fm.getFragments());
                        Iterator<Fragment> itor = fragments.iterator();
                        while (itor.hasNext()) {
                            String tag = itor.next().getTag();
                            if (isRootFragmentTag(tag)) {
                                itor.remove();
                            }
                        }
                        // Managed fragments are added, never replaced, so lower screens stay
                        // attached. The last one is treated as topmost, and only the one just
                        // below it is hidden. Example: after popping the member list, only the
                        // settings root is left (size 1) and it is shown. A size of 0 finishes the
                        // activity.
                        int size = fragments.size();
                        if (size == 0) {
                            ChatSettingActivity.this.finish();
                        } else {
                            Fragment toFragment = fragments.get(size - 1);
                            if (size > 1) {
                                fm.beginTransaction()
                                    .show(toFragment)
                                    .hide(fragments.get(size - 2))
                                    .commit();
                            } else {
                                fm.beginTransaction()
                                    .show(toFragment)
                                    .commit();
                            }
                        }
                    }
                };

        // True for any tag that is not one of the screens this activity manages.
        private static boolean isRootFragmentTag(String tag) {
            if (chatTag.equals(tag)) {
                return false;
            }
            if (inviteTag.equals(tag)) {
                return false;
            }
            if (membersTag.equals(tag)) {
                return false;
            }
            // A null tag is not equal to any managed tag, so untagged fragments count as root and
            // are ignored.
            return !emailTag.equals(tag) && !memberDetailTag.equals(tag);
        }

        private void sendInvite(ChatSearchRequest request) {
            // With no controller the request is dropped silently and no callback runs.
            if (inviteController != null) {
                inviteController.inviteMembers(
                        request,
                        200,
                        null,
                    false,
                    false,
                        new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void ignored) {
                                Log.d("ChatSettingActivity", "inviteMembers onCompleted");
                                // On success, a board that is not restricted gets an
                                // owner-capability check. If has_board_owner_delegate is present
                                // and true, a hint toast is shown and the picker stays open. In
                                // every other case, including a failed check, the picker is
                                // closed.
                                if (inviteController != null
                                        && BinderUtil.isNotRestricted(chatMembers)) {
                                    inviteController.fetchOwnerCap(new ResultCallback<Map<String, Object>>() {
                                        @Override
                                        public void onSuccess(Map<String, Object> result) {
                                            if (result.containsKey("has_board_owner_delegate")) {
                                                boolean value =
                                                        (boolean) result.get("has_board_owner_delegate");
                                                Log.i(
                                                        "ChatSettingActivity",
                                                        "fetchOwnerCap: value={}",
                                                        value);
                                                if (value) {
                                                    showOwnerDelegateHint();
                                                    return;
                                                }
                                            }
                                            onInviteSentSuccess();
                                        }

                                        @Override
                                        public void onError2(int errorCode, String errorMsg) {
                                            onInviteSentSuccess();
                                        }
                                    });
                                } else {
                                    onInviteSentSuccess();
                                }
                            }

                            @Override
                            public void onError2(int errorCode, String errorMessage) {
                                Log.e(
                                        "ChatSettingActivity",
                                        "onError(), errorCode={}, message={}",
                                        errorCode,
                                        errorMessage);
                                // Error 120 also shows the restricted dialog. In every error case
                                // the picker stays open and the failure is only logged.
                                if (errorCode == 120) {
                                    ErrorDialogUtil.showRestrictedDialog(ChatSettingActivity.this);
                                }
                                onInviteSentFailed(errorCode, errorMessage);
                            }
                        });
            }
        }

        private void onInviteSentFailed(int errorCode, String errorMessage) {
            Log.e(
                    "ChatSettingActivity",
                    "onInviteSentFailed: errorCode={}, message={}",
                    errorCode,
                    errorMessage);
        }

        /**
         * Wired to the settings root in onCreate, both on first launch and after recreation.
         */
        private final ConversationSettingsFragment.Listener chatListener =
                new ConversationSettingsFragment.Listener() {
                    @Override
                    public void onBackClicked() {
                        ChatSettingActivity.this.onBackPressed();
                    }

                    @Override
                    public void onAddMembers(List<BoardCollaborator> members) {
                        showInviteMembers(members);
                    }

                    @Override
                    public void onEditMember(BoardCollaborator member) {
                        // Copies the binder and member into parcelable VOs, because fragment
                        // arguments can only carry parcelable values.
                        UserBinderVO userBinderVO = new UserBinderVO();
                        userBinderVO.copyFrom(userBinder);
                        BinderMemberVO binderMemberVO = new BinderMemberVO();
                        binderMemberVO.copyFrom(member);

                        Bundle args = new Bundle();
                        args.putParcelable("UserBinderVO",
                                ParcelUtils.wrap(userBinderVO));
                        args.putParcelable("BinderMemberVO",
                                ParcelUtils.wrap(binderMemberVO));
                        Fragment fragment = new MemberInviteFragment();
                        fragment.setArguments(args);
                        getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.id_fragment_content, fragment, memberDetailTag)
                            .addToBackStack(null)
                            .commit();
                    }

                    @Override
                    public void onChatWithMember(BoardCollaborator member) {
                        startReassign(member);
                    }

                    @Override
                    public void onLocalBinder() {
                        showFeatureUnavailableDialog();
                    }

                    @Override
                    public void onUpdated() {
                        // Ends the whole activity, not just the top fragment.
                        ChatSettingActivity.this.finish();
                    }

                    @Override
                    public void onShowAllMembers(
                            UserBinder binder, List<BoardCollaborator> members, boolean isSpam) {
                        // The new member list gets memberListener here; onCreate wires it again
                        // after recreation, because listeners do not survive recreation.
                        ConversationMembersFragment fragment =
                                ConversationMembersFragment.newInstance(
                                        binder, members, isSpam);
                        fragment.setListener(ChatSettingActivity.this.memberListener);
                        ChatSettingActivity.this
                                .getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.id_fragment_content, fragment, membersTag)
                                .addToBackStack(null)
                                .commit();
                    }

                    @Override
                    public void onShareLink(String email) {
                        Fragment fragment = new EmailContactFragment();
                        Bundle args = new Bundle();
                        args.putString("email", email);
                        fragment.setArguments(args);
                        // The same enter and exit animations are used when pushing and when
                        // popping this screen.
                        getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(
                            R.anim.enter_anim,
                                R.anim.exit_anim,
                            R.anim.enter_anim,
                                R.anim.exit_anim)
                            .add(R.id.id_fragment_content, fragment, emailTag)
                            .addToBackStack(null)
                            .commit();
                    }
                };

        static Intent newIntent(Context context, UserBinder binder, boolean extraIsFromTimeline) {
            Intent intent = new Intent(context, ChatSettingActivity.class);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(binder);
            // Stored under "chat", the key onCreate reads back.
            intent.putExtra("chat", ParcelUtils.wrap(binderVO));
            intent.putExtra("extra_is_from_timeline", extraIsFromTimeline);
            return intent;
        }

        @Override
        public void onBackPressed() {
            FragmentManager fm = ChatSettingActivity.this.getSupportFragmentManager();
            int stackCount = fm.getBackStackEntryCount();
            // The settings root is itself on the back stack, so popping the last entry would leave
            // an empty container; the activity finishes instead. Example: root plus member list (2
            // entries) pops the list, while the root alone (1 entry) finishes.
            if (stackCount <= 1) {
                finish();
            } else {
                fm.popBackStack();
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ChatSettingActivity.super.setContentView(R.layout.activity_chat_setting);
            FragmentManager fm = ChatSettingActivity.this.getSupportFragmentManager();
            // Removing before adding keeps the listener from being registered twice.
            fm.removeOnBackStackChangedListener(backStackListener);
            fm.addOnBackStackChangedListener(backStackListener);

            Parcelable binderVO;
            if (getIntent() != null) {
                binderVO = getIntent().getParcelableExtra("chat");
            } else {
                binderVO = null;
            }

            // The binder parcel is copied under user_binder into the root fragment's arguments,
            // then unwrapped from that same bundle to build userBinder and chatMembers.
            Bundle args = new Bundle();
            if (binderVO != null) {
                args.putParcelable("user_binder", binderVO);
            }

            Object parcelable = ParcelUtils.unwrap(args.getParcelable("user_binder"));
            if (parcelable instanceof UserBinderVO) {
                userBinder = ((UserBinderVO) parcelable).toUserBinder();
            }
            if (userBinder != null) {
                chatMembers = new Board();
                chatMembers.setBoardId(userBinder.getBoardId());
            }
            if (getIntent() != null) {
                args.putBoolean("extra_arg_is_from_timeline",
                        getIntent().getBooleanExtra("extra_is_from_timeline", false));
            }

            // The content fragment is null only on a fresh start. After recreation the
            // FragmentManager restores the fragments but not their listeners, so the listeners are
            // attached again here and in the loop below.
            Fragment contentFragment = fm.findFragmentById(R.id.id_fragment_content);
            if (contentFragment == null) {
                chatFragment = new ConversationSettingsFragment();
                chatFragment.setArguments(args);
                chatFragment.setListener(chatListener);
                ChatSettingActivity.this.getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.id_fragment_content, chatFragment, chatTag)
                    .addToBackStack(null)
                    .commit();
            } else if (contentFragment instanceof AddMembersFragment) {
                ((AddMembersFragment) contentFragment).setResultListener(this);
            } else if (contentFragment instanceof ConversationSettingsFragment) {
                ((ConversationSettingsFragment) contentFragment)
                    .setListener(chatListener);
            }

            List<Fragment> fragments = fm.getFragments();
            if (fragments != null && fragments.size() > 0) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof ConversationMembersFragment) {
                        ((ConversationMembersFragment) fragment).setListener(memberListener);
                    } else if (fragment instanceof AddMembersFragment) {
                        ((AddMembersFragment) fragment).setResultListener(this);
                    } else if (fragment instanceof ConversationSettingsFragment) {
                        ((ConversationSettingsFragment) fragment)
                                .setListener(chatListener);
                    }
                }
            }
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            FragmentManager fm = ChatSettingActivity.this.getSupportFragmentManager();
            // The controller is released before it is nulled, so a later sendInvite call sends
            // nothing.
            fm.removeOnBackStackChangedListener(backStackListener);
            if (inviteController != null) {
                inviteController.release();
                inviteController = null;
            }
        }
    }
}
