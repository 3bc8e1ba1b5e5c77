/*
 * Lists a conversation's members and lets the user open profiles, promote, remove, message and add
 * members. newInstance packs the binder and any invited contacts into the arguments. onCreate
 * rebuilds the binder and creates a MeetEditModel presenter. onViewCreated builds the toolbar,
 * list and add button, shows the invited members with a computed count, and then attaches itself
 * to the presenter. Row actions arrive through memberActionListener and go to the presenter, to a
 * host callback from ClientContext, or to the parent's ConversationSettingsListener, and presence
 * is queried for the on-screen rows after each update and whenever scrolling stops.
 */
package app.conversation;

import app.res.R;

import app.config.BooleanResourceCache;
import client.ClientContext;
import app.interactor.AppContext;
import app.dialog.AlertDialogBuilder;
import app.livechat.MEPClientDelegate;
import app.chat3.ChatMemberImpl;
import app.entity.ChatMemberContract;
import app.workflow.Callback;
import app.media2.BinderUtil;
import app.media2.DisplayNames;
import parcel.ParcelUtils;
import app.page.BaseFragment;
import app.binder.share.MemberActionListener;

import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.User;
import app.model2.UserBinder;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ConversationMembersFragment extends BaseFragment implements ConversationSettingsView {
    private Toolbar toolbar;
    private MemberListAdapter membersAdapter;
    private RecyclerView membersRecyclerView;
    private UserBinder userBinder;
    /**
     * A bare Board that holds only the board id of userBinder; it is handed to the adapter and to
     * the profile intents.
     */
    private Board binderInfo;
    private boolean isGuest;
    private ConversationMembersPresenter presenter;
    /**
     * Set by the parent through setListener. Every use checks for null, so without it the chat and
     * click actions do nothing, and adding works only through a host callback.
     */
    private ConversationSettingsListener listener;

    /**
     * Maps the adapter's row actions: edit opens a profile, the message action promotes the
     * member, the settings action opens a chat, and a plain click goes to the listener's
     * onMemberMessage. Remove starts the removal flow, and onViewAction does nothing.
     */
    private final MemberActionListener memberActionListener = new MemberActionListener() {
        @Override
        public void onViewAction(View view) {
        }

        @Override
        public void onMemberEdit(BoardCollaborator collaborator) {
            onMemberClicked(collaborator);
        }

        @Override
        public void onMemberMessage(BoardCollaborator collaborator) {
            makeAdmin(collaborator);
        }

        @Override
        public void onMemberSettings(BoardCollaborator contact) {
            onMemberChatClicked(contact);
        }

        @Override
        public void onMemberClick(BoardCollaborator contact) {
            if (listener != null) {
                listener.onMemberMessage(contact);
            }
        }

        @Override
        public void onMemberRemove(BoardCollaborator contact) {
            onRemoveMemberClicked(contact);
        }
    };

    /**
     * For a group binder the answer comes from BinderUtil.isInviteRequired on the presenter's
     * Board, otherwise from BinderUtil.isCallPending on userBinder; onRemoveMemberClicked uses it
     * to block removal.
     */
    private boolean hasMemberManagePermission() {
        if (presenter.isBinderGroup()) {
            return BinderUtil.isInviteRequired(presenter.getBinderInfo());
        } else {
            return BinderUtil.isCallPending(userBinder);
        }
    }

    private void makeAdmin(BoardCollaborator collaborator) {
        presenter.promoteMember(collaborator);
    }

    private void onMemberChatClicked(BoardCollaborator contact) {
        if (listener != null) {
            listener.onMemberChat(contact);
        }
    }

    private void onRemoveMemberClicked(BoardCollaborator contact) {
        // A remove listener registered on the client context takes over completely. It receives
        // the contact wrapped in a ChatMemberImpl, and neither a dialog nor the presenter is
        // involved.
        Callback<ChatMemberContract> callback = ((MEPClientDelegate) ClientContext.getInstance()).getRemoveChatMemberListener();
        if (callback != null) {
            Log.i("ConversationSettings", "callback to third-party for removing chat member");
            callback.call(null, new ChatMemberImpl(contact));
            return;
        }

        // The restriction dialog replaces the confirmation only when the check holds and the
        // contact's identifier is a key of the presenter's member map. Otherwise the user confirms
        // first, and only the Remove button calls the presenter.
        if (hasMemberManagePermission() && presenter.getMembersById().containsKey(contact.getIdentifier())) {
            showGuestRestrictionDialog();
        } else {
            new AlertDialogBuilder(requireContext())
                    .withMessage(getString(R.string.remove_member_confirm, DisplayNames.contactDisplayName(contact)))
                    .setPositiveButton(R.string.remove, (dialog, which) -> onRemoveMemberConfirmed(contact, dialog, which))
                    .setNegativeButton(R.string.cancel, null).show();
        }
    }

    private void onMemberClicked(BoardCollaborator rcpt) {
        // Owners open the team profile screen with their permissions, while the current user and
        // deleted users get no action.
        if (rcpt.isOwner()) {
            startActivity(TeamProfileDetailsActivity.createIntent(getActivity(), rcpt.getPermissions(), binderInfo, true));
        } else if (rcpt.isMyself2() || rcpt.isBoardUserDeleted()) {
            return;
        } else {
            // Other members open a profile only when the profile_details_enabled flag is on and
            // getActivity() gives an activity.
            boolean enableOnTablet = BooleanResourceCache.getInstance().isEnabled(R.bool.profile_details_enabled);
            if (!enableOnTablet) {
                return;
            }
            FragmentActivity activity = this.getActivity();
            if (activity == null) {
                return;
            }
            Intent intent = ProfileDetailsActivity.newIntentWithBinderObject(activity, rcpt, binderInfo, true, true);
            startActivity(intent);
        }
    }

    private void onRemoveMemberConfirmed(BoardCollaborator member, DialogInterface dialog, int which) {
        presenter.removeMember(member);
    }

    private void onAddMemberClicked(View view) {
        // As with removal, a host add listener takes over, but only while userBinder is set; it
        // receives the board id. Otherwise the parent listener gets the presenter's current
        // members.
        Callback<String> callback = ((MEPClientDelegate) ClientContext.getInstance()).getAddChatMemberListener();
        if (callback != null && this.userBinder != null) {
            Log.i("ConversationSettings", "callback to third-party for adding chat member");
            callback.call(null, this.userBinder.getBoardId());
            return;
        }
        if (listener != null) {
            listener.onAddMembers(presenter.getMembers());
        }
    }

    public static ConversationMembersFragment newInstance(UserBinder binder, List<BoardCollaborator> invitedContacts, boolean isGuest) {
        Bundle args = new Bundle();
        args.putBoolean("is_guest", isGuest);
        // Each invited contact is reduced to its item id and object id in a BinderMemberVO. The
        // key is left out for a null or empty list, which onViewCreated tests with containsKey.
        if (invitedContacts != null && !invitedContacts.isEmpty()) {
            List<EntityVO> members = new ArrayList<>();
            for (BoardCollaborator c : invitedContacts) {
                EntityVO entityVO = new BinderMemberVO();
                entityVO.setItemId(c.getId());
                entityVO.setObjectId(c.getObjectId());
                members.add(entityVO);
            }
            args.putParcelable("extra_invited_members", ParcelUtils.wrap(members));
        }

        // The binder travels as a UserBinderVO copy, which onCreate turns back into a UserBinder.
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder);
        args.putParcelable("UserBinderVO", ParcelUtils.wrap(binderVO));

        ConversationMembersFragment fragment = new ConversationMembersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void loadVisiblePresence() {
        if (membersAdapter == null || membersRecyclerView == null) {
            return;
        }
        // Both positions stay RecyclerView.NO_POSITION (-1) unless the layout manager is a
        // LinearLayoutManager, and -1 is also what it reports for an empty list. In either case
        // lastPos + 1 is 0 and the check below skips the query.
        int firstPos = RecyclerView.NO_POSITION;
        int lastPos = RecyclerView.NO_POSITION;
        RecyclerView.LayoutManager layoutManager = membersRecyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            firstPos = linearLayoutManager.findFirstVisibleItemPosition();
            lastPos = linearLayoutManager.findLastVisibleItemPosition();
        }

        List<BoardCollaborator> members = membersAdapter.getMembers();
        firstPos = firstPos >= 0 ? firstPos : 0;
        // The bound keeps subList inside the adapter's list. For example, rows 3 to 7 on screen
        // give subList(3, 8), five members, and owners are dropped from these before the presenter
        // queries presence.
        if (lastPos + 1 > 0 && lastPos + 1 <= members.size()) {
            Log.d("ConversationSettings", "queryPresence firstPos = {} lastPos = {}", firstPos, lastPos + 1);

            List<BoardCollaborator> visibleMembers = new ArrayList<>();
            for (BoardCollaborator member : members.subList(firstPos, lastPos + 1)) {
                if (!member.isOwner()) {
                    visibleMembers.add(member);
                }
            }

            if (presenter != null) {
                presenter.queryPresence(visibleMembers);
            }
        }
    }

    private void showGuestRestrictionDialog() {
        new AlertDialogBuilder(requireContext())
                .setTitle(R.string.cannot_remove_title)
                .setMessage(R.string.cannot_remove_message)
                .setPositiveButton(R.string.close, null).show();
    }

    @Override
    public void promptOwnerDelegate() {
        UiUtils.showShortToastRes(getContext(), R.string.tip_message);
    }

    @Override
    public void showRestrictedMessage() {
        UiUtils.showShortToastRes(this.getContext(), R.string.action_not_allowed);
    }

    public void setListener(ConversationSettingsListener listener) {
        this.listener = listener;
    }

    @Override
    public void refreshMembers(List<? extends User> members) {
        // Redraws the rows from the data the adapter already holds.
        if (membersAdapter != null) {
            membersAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        isGuest = false;
        if (arguments != null) {
            // Without arguments, userBinder and binderInfo stay null.
            userBinder = ((UserBinderVO) ParcelUtils.unwrap(arguments.<Parcelable>getParcelable("UserBinderVO"))).toUserBinder();
            isGuest = arguments.getBoolean("is_guest", false);
            binderInfo = new Board();
            binderInfo.setBoardId(userBinder.getBoardId());
        }

        // One presenter per fragment instance, initialized with the binder and guest flag before
        // the adapter is built; onDestroyView detaches it and onDestroy cleans it up.
        presenter = new MeetEditModel();
        presenter.initialize(userBinder);
        presenter.setGuest(isGuest);
        membersAdapter = new MemberListAdapter(requireContext(), binderInfo, isGuest, memberActionListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_conversation_members, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The up arrow is always consumed, even when no activity is attached.
        if (id == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(R.id.members_toolbar);
        // Cleared here, because showMembers sets the real title with the member count.
        toolbar.setTitle("");
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.setSupportActionBar(toolbar);
            ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu, and with it the up arrow handled in onOptionsItemSelected, is
                // enabled only for an AppCompatActivity that has a support action bar.
                setHasOptionsMenu(true);
            }
        }

        membersRecyclerView = (RecyclerView) view.findViewById(R.id.members_list);
        membersRecyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        membersRecyclerView.setAdapter(membersAdapter);
        FloatingActionButton shareAddBtn = view.findViewById(R.id.members_add_button);
        // The add button shows only when the presenter allows adding and
        // BinderUtil.canAddUserToMeet passes. The user must also be a guest, or isBoardType100()
        // must be false.
        if (presenter.canAddMembers() && BinderUtil.canAddUserToMeet(userBinder)
                && (isGuest || !userBinder.isBoardType100())) {
            shareAddBtn.show();
            shareAddBtn.setOnClickListener(v -> this.onAddMemberClicked(v));
        } else {
            shareAddBtn.hide();
        }

        // Deleted members count zero, an owner adds its permission level, and everyone else adds
        // one. For example, an owner with level 3 plus two members gives 5, which becomes the
        // number in the title.
        int memberCount = 0;
        List<BoardCollaborator> invitedMembers = new ArrayList<>();
        if (getArguments().containsKey("extra_invited_members")) {
            List<BinderMemberVO> members = (List<BinderMemberVO>) ParcelUtils.unwrap(super.getArguments().getParcelable("extra_invited_members"));
            for (BinderMemberVO member : members) {
                BoardCollaborator binderMember = member.toBinderMember();
                invitedMembers.add(binderMember);
                if (!binderMember.isBoardUserDeleted()) {
                    if (binderMember.isOwner()) {
                        memberCount += binderMember.getPermissionLevel();
                    } else {
                        memberCount++;
                    }
                }
            }
        }

        membersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Presence is fetched only when a scroll comes to rest, not while it moves.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    loadVisiblePresence();
                }
            }
        });

        // showMembers runs before attachView, so it reads the presenter's member map before the
        // presenter holds this view.
        showMembers(invitedMembers, memberCount);
        presenter.attachView(this);
    }

    @Override
    public void showConfirmDialog(int requestId, DialogInterface.OnClickListener listener) {
        boolean forRemoveMember = requestId == 3000;
        int titleRes = forRemoveMember ? R.string.limit_confirm_title : R.string.confirm_title;
        int messageRes = forRemoveMember ? R.string.limit_confirm_message : R.string.confirm_message;
        // Only the Proceed button runs the given listener; Close just dismisses the dialog.
        new AlertDialogBuilder(requireContext())
                .setTitle(titleRes).setMessage(messageRes)
                .setPositiveButton(R.string.proceed, listener)
                .setNegativeButton(R.string.close, null).show();
    }

    @Override
    public void showMembers(List<BoardCollaborator> members, int totalLicenseNumbers) {
        // The adapter receives the members together with the key set of the presenter's member
        // map.
        membersAdapter.updateMembers(members, presenter.getMembersById().keySet());
        // The guest title is used only for a guest on a binder where isBoardType100() is true, and
        // both titles are formatted with totalLicenseNumbers.
        toolbar.setTitle(isGuest && userBinder.isBoardType100() ? AppContext.getFormattedString(R.string.guest_members_title, totalLicenseNumbers) : AppContext.getFormattedString(R.string.members_title, totalLicenseNumbers));
        // Posted so the presence query runs after the list has laid out the new rows and their
        // visible positions exist.
        membersRecyclerView.post(this::loadVisiblePresence);
    }

    /**
     * Implemented by the parent to handle adding members and the message and chat actions on a
     * single member.
     */
    public interface ConversationSettingsListener {
        void onAddMembers(List<BoardCollaborator> members);

        void onMemberMessage(BoardCollaborator contact);

        void onMemberChat(BoardCollaborator contact);
    }
}
