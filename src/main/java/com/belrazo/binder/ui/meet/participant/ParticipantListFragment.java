/*
 * Shows the live meeting's participants and the host's controls over them, and keeps that list
 * current from two sources. LiveMeetingViewModel streams (all rosters, waiting rosters, updates,
 * deletions, block and approve status) and the presenter's ParticipantView callbacks both end in
 * calls on the same ParticipantAdapter. A long press opens a context menu that
 * addParticipantMenuItems fills according to the local user's role and the target's audio state,
 * and onContextItemSelected routes the chosen id to the presenter or the event bus. The toolbar's
 * invite button gathers binder members, teams and current participants and hands them to a start
 * listener, an SDK callback or a broadcast. onCreate makes the presenter and view model,
 * onViewCreated builds the adapter before it registers the observers, and onDestroy clears both
 * adapter and presenter, which is why most callbacks check them for null.
 */
package com.belrazo.binder.ui.meet.participant;

import app.interactor.AppContext;
import app.core.BroadcastActions;

import broadcast.BroadcastSender;
import app.core.ValueCache;
import app.interactor.ResultCallback;
import theme.ColorUtils;
import app.media2.ErrorDialogUtil;
import app.media2.ImageRecycler;
import app.media2.ViewModelFactory;
import app.config.BooleanResourceCache;
import app.binder2.MepCoreManager;
import app.dialog.AlertDialogBuilder;
import feed.FeedContract;
import app.meet3.MeetListeners;
import meetconfig.MeetEventTracker;
import app.meet.MeetRoleChecker;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.SessionParticipant;
import app.page.BaseFragment;
import parcel.ParcelUtils;
import app.util.MeetUtil;
import resource.Resource;
import app.res.R;
import app.res.MEPClient;
import app.workflow.WaitingUserStatus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.LiveMeetingViewModel;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.meet.MeetNoticeDialog;
import com.belrazo.binder.ui.meet.LiveMeetView;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.Roster;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ParticipantListFragment extends BaseFragment implements ParticipantView, GroupedRecyclerAdapter.OnItemLongClickListener {

    private static final String TAG = "z";
    /**
     * Created and initialized in onCreate, then cleared by onDestroy after cleanup; the handlers
     * that use it check for null first.
     */
    private ParticipantPresenter presenter;
    private RecyclerView recyclerView;
    /**
     * Exists only from onViewCreated until onDestroy sets it to null; presenter callbacks test it,
     * while LiveData observers rely on the view lifecycle ending first.
     */
    private ParticipantAdapter adapter;

    /**
     * Set only in onCreateOptionsMenu, so it stays null until the options menu has been built.
     */
    private MenuItem inviteMenuItem;

    /**
     * Scoped to this fragment through ViewModelProvider(this, ...) and obtained in onCreate,
     * before onViewCreated observes it.
     */
    private LiveMeetingViewModel viewModel;

    /** Called by the meet screen that shows this list; the list reads nothing from it. */
    public void attachTo(androidx.fragment.app.Fragment meetScreen) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ParticipantPresenterImpl();
        // The presenter is initialized here but gets its view only later in onViewCreated, once
        // the adapter exists.
        presenter.initialize(null);
        // Paired with the reset to false in onDestroy, so the setting lasts exactly as long as
        // this fragment.
        LiveMeetManager.getInstance().setWakeWhenForeground(true);
        viewModel = new ViewModelProvider(this, ViewModelFactory.getInstance()).get(LiveMeetingViewModel.class);
    }

    /**
     * Uses getViewLifecycleOwner, so it may only be called from onViewCreated or later; the
     * observers stop when the view is destroyed, before onDestroy clears the adapter they write
     * to.
     */
    private void observeViewModel() {
        viewModel.getRostersLiveData().observe(getViewLifecycleOwner(), list -> updateMembers(list));
        viewModel.getRostersSubject().observe(getViewLifecycleOwner(), list -> updateWaitingList(list));
        viewModel.getUpdatedRostersLiveData().observe(getViewLifecycleOwner(), list -> clearList(list));
        viewModel.getDeletedRostersLiveData().observe(getViewLifecycleOwner(), list -> showItems(list));
        viewModel.getBlockStatusLiveData().observe(getViewLifecycleOwner(), resource -> onInviteStateChanged(resource));
        viewModel.getApproveStatusLiveData().observe(getViewLifecycleOwner(), resource -> onAttendeeStateChanged(resource));
    }

    private void updateMembers(List switchList) {
        adapter.addParticipants(switchList);
    }

    /**
     * Waiting rosters are added to the adapter like other rosters, then the notice reads the
     * pending list again from the view model rather than from the argument.
     */
    private void updateWaitingList(List switchList) {
        adapter.addParticipants(switchList);
        showWaitingNotice();
    }

    /**
     * Holds the notice now showing, so that a newer waiting list replaces it rather than stacking
     * a second dialog.
     */
    private MeetNoticeDialog noticeDialog;

    /**
     * Tells the host who asks to join: one name with its admit and cancel buttons, two names, or a
     * name and how many more, whose tap shows the list where they are let in.
     */
    private void showWaitingNotice() {
        // A copy, so the list approved from the dialog is the one its text describes even if the
        // view model's pending list changes meanwhile.
        final List<SessionParticipant> pending = new ArrayList<>(viewModel.getPendingRosters());
        if (!LiveMeetManager.getInstance().isHost() || pending.isEmpty()) {
            return;
        }
        Bundle args = new Bundle();
        // With 3 pending: showApprove is false, message is the first name, message2 is not set and
        // count is 2; with 1 pending, showApprove is true and count is 0.
        args.putBoolean("showApprove", pending.size() == 1);
        args.putString("message", pending.get(0).getDisplayName());
        if (pending.size() == 2) {
            args.putString("message2", pending.get(1).getDisplayName());
        }
        args.putInt("count", pending.size() - 1);
        // An older notice still attached is dismissed first, so only the latest waiting state is
        // shown.
        if (noticeDialog != null && noticeDialog.isAdded()) {
            noticeDialog.dismissAllowingStateLoss();
        }
        noticeDialog = new MeetNoticeDialog();
        noticeDialog.setArguments(args);
        // The dialog is dismissed before acting; confirm approves the copied list, while the count
        // area opens the list only when the parent fragment is a LiveMeetView.
        noticeDialog.setClickListener(v -> {
            noticeDialog.dismissAllowingStateLoss();
            if (v.getId() == R.id.confirm_button) {
                viewModel.approveRosters(pending);
            } else if (v.getId() == R.id.count_layout && getParentFragment() instanceof LiveMeetView) {
                ((LiveMeetView) getParentFragment()).showParticipantList();
            }
        });
        noticeDialog.show(getChildFragmentManager(), "meet_notice");
    }

    private void clearList(List switchList) {
        adapter.refresh();
    }

    private void showItems(List removeList) {
        adapter.removeParticipants(removeList);
    }

    /**
     * Drives progress for block requests: shown while requesting, hidden on completion or failure;
     * any other status leaves it unchanged.
     */
    private void onInviteStateChanged(Resource resource) {
        Resource.ResourceStatus resourceStatus = resource.getStatus();
        if (resourceStatus == Resource.ResourceStatus.REQUESTING) {
            showProgress();
        } else if(resourceStatus == Resource.ResourceStatus.COMPLETED){
            hideProgress();
        } else if(resourceStatus == Resource.ResourceStatus.FAILED){
            hideProgress();
        }
    }

    /**
     * Same progress handling for approve requests, whose status comes from a separate stream.
     */
    private void onAttendeeStateChanged(Resource resource) {
        Resource.ResourceStatus resourceStatus = resource.getStatus();
        if (resourceStatus == Resource.ResourceStatus.REQUESTING) {
            showProgress();
        } else if(resourceStatus == Resource.ResourceStatus.COMPLETED){
            hideProgress();
        } else if(resourceStatus == Resource.ResourceStatus.FAILED){
            hideProgress();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in the inherited rootView field, which onViewCreated uses to
        // find the list.
        rootView = inflater.inflate(R.layout.fragment_participants, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final FragmentActivity activity = getActivity();
        // The toolbar becomes the action bar only under an AppCompatActivity, and the options menu
        // is enabled only when that action bar exists, so onCreateOptionsMenu runs only then.
        if (activity instanceof AppCompatActivity) {
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            ((AppCompatActivity) activity).setSupportActionBar(toolbar);
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
            toolbar.setNavigationOnClickListener(this::onBackClicked);
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.participant_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
            // Layout failures are logged instead of crashing
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is built before attachView and observeViewModel below, since both lead to
        // calls on it.
        adapter = new ParticipantAdapter(getActivity());
        // A single participant's action asks for confirmation before blocking it, while a batch of
        // participants is approved at once with no dialog.
        adapter.setListener(new ParticipantAdapter.ParticipantListener() {
            @Override
            public void onParticipantAction(SessionParticipant participant) {
                showRemoveDialog(requireContext(), participant);
            }

            @Override
            public void onParticipantsAction(List<SessionParticipant> participants) {
                viewModel.approveRosters(participants);
            }
        });
        // Long press reaches onItemLongClick, which opens the context menu registered on the next
        // lines; both are needed for the menu to appear.
        adapter.setOnItemLongClickListener(this);
        recyclerView.setAdapter(adapter);
        registerForContextMenu(recyclerView);
        if (presenter != null) {
            presenter.attachView(this);
        }
        observeViewModel();

        // Without a binder object the activity is closed and no subscription starts; otherwise the
        // view model connects to the binder by id before subscribing to rosters.
        Entity binder = LiveMeetManager.getInstance().getBinderObject();
        if (binder == null) {
            Log.w(TAG, "getBinderObject failed for session provider is null");
            getActivity().finish();
        } else {
            viewModel.connectToBinder(binder.getObjectId());
            viewModel.subscribeRosters();
        }
    }

    private void onInviteClicked(View v) {
        inviteMembers();
    }

    private void onBackClicked(View v) {
        UiUtils.closeActivity(getActivity());
    }

    /**
     * The title carries the participant's name and the remove button is tinted with the theme's
     * destructive color, falling back to 0 if the attribute is missing.
     */
    private void showRemoveDialog(Context context, final SessionParticipant participant) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(context.getString(R.string.remove_participant_title, participant.getName()))
                .setMessage(R.string.remove_participant_message)
                .setPositiveButton(DialogUtils.coloredText(getString(R.string.remove), ColorUtils.getThemeColor(context, R.attr.colorDestructive, 0)),
                        (dialog, which) -> onRemoveConfirmed(participant, dialog, which))
                .setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Confirming blocks the roster through the view model, whose block status is observed by
     * onInviteStateChanged to show and hide progress.
     */
    private void onRemoveConfirmed(SessionParticipant participant, DialogInterface dialog, int which) {
        viewModel.blockRoster(participant);
    }

    @Override
    public void onAudioStatesChanged(List<AudioSession.AudioState> states) {

    }

    /**
     * Nothing happens before the list exists; otherwise the framework calls onCreateContextMenu,
     * which casts the menu info to ContextMenuRecyclerView.ItemContextMenuInfo, so the list view
     * in the layout has to supply that type.
     */
    @Override
    public void onItemLongClick(GroupedRecyclerAdapter adapter, ParticipantViewHolder holder, int groupPosition, int childPosition, View view) {
        if (recyclerView == null) {
            return;
        }
        recyclerView.showContextMenuForChild(view);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // 13 is the group used by addParticipantMenuItems
        if (item.getGroupId() != 13) {
            // Items from other groups go to the superclass, leaving other context menus of the
            // screen untouched.
            return super.onContextItemSelected(item);
        }
        // get menu info
        ContextMenuRecyclerView.ItemContextMenuInfo info = (ContextMenuRecyclerView.ItemContextMenuInfo) item.getMenuInfo();
        // Each case id matches one added in addParticipantMenuItems (0 mute, 1 make presenter, 2
        // mute all, 3 leave VoIP, 5 unmute, 6 invite again, 7 make host, 8 remove, 9 VoIP, 10 dial
        // in); an id changed in one place has to change in the other.
        switch (item.getItemId()) {
            case 0:
                onMuteToggle(info);
                return true;
            case 1:
                onMakePresenter(info);
                return true;
            case 2:
                onMuteAllPressed();
                return true;
            case 3:
                onLeaveVoip();
                return true;
            case 5:
                onUnmute(info);
                return true;
            case 6:
                onInviteAgain(info);
                return true;
            case 7:
                onMakeHost(info);
                return true;
            case 8:
                onRemoveParticipant(info);
                return true;
            // Ids 9 and 10 only log and post a ShareStoppedEvent to MeetEventBus; the two differ
            // only in the code they pass.
            case 9: {
                LiveMeetManager.logToSessionWithTag("User Action", "onParticipantFragment: MENU_ID_CALL_USING_VOIP");
                MeetEventBus.post(new MeetEventBus.ShareStoppedEvent(4097));
                return true;
            }
            case 10: {
                LiveMeetManager.logToSessionWithTag("User Action", "onParticipantFragment: MENU_ID_DIAL_IN");
                MeetEventBus.post(new MeetEventBus.ShareStoppedEvent(4098));
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The row under the menu is found by the menu's position; the local user's own row mutes
     * itself, any other row mutes that participant.
     */
    private void onMuteToggle(ContextMenuRecyclerView.ItemContextMenuInfo info) {
        LiveMeetManager.logToSessionWithTag("User Action", "onMute of ParticipantFragment");
        SessionParticipant item = adapter.getItemAt(info.position);
        if (presenter != null) {
            if (item.isMyself2()) {
                presenter.muteMyself();
            } else {
                presenter.muteParticipant(item);
            }
        }
    }

    /**
     * Skips the call when the adapter has no item at that position.
     */
    private void onMakeHost(ContextMenuRecyclerView.ItemContextMenuInfo info) {
        LiveMeetManager.logToSessionWithTag("User Action", "onMakeHost of ParticipantFragment");
        SessionParticipant t = adapter.getItemAt(info.position);
        if (t != null) {
            presenter.promoteParticipant(t);
        }
    }

    /**
     * Item 1, shown as make presenter, is passed to presenter.assignHost.
     */
    private void onMakePresenter(ContextMenuRecyclerView.ItemContextMenuInfo info) {
        LiveMeetManager.logToSessionWithTag("User Action", "onMakePresenter of ParticipantFragment");
        SessionParticipant item = adapter.getItemAt(info.position);
        if (presenter != null) {
            presenter.assignHost(item);
        }
    }

    /**
     * Removal from the menu goes through the presenter, unlike the adapter's participant action,
     * which blocks through the view model after a dialog.
     */
    private void onRemoveParticipant(ContextMenuRecyclerView.ItemContextMenuInfo info) {
        SessionParticipant item = adapter.getItemAt(info.position);
        if (presenter != null) {
            presenter.removeParticipant(item);
        }
    }

    private void onMuteAllPressed() {
        LiveMeetManager.logToSessionWithTag("User Action", "onMuteAllButtonPressed of ParticipantFragment");
        if (presenter != null) {
            presenter.muteAllParticipants();
        }
    }

    private void onLeaveVoip() {
        LiveMeetManager.logToSessionWithTag("User Action", "onLeaveVoip of ParticipantFragment");
        if (presenter != null) {
            presenter.leaveVoip();
        }
    }

    private void onInviteAgain(ContextMenuRecyclerView.ItemContextMenuInfo info) {
        LiveMeetManager.logToSessionWithTag("User Action", "onInviteAgain of ParticipantFragment");
        SessionParticipant item = adapter.getItemAt(info.position);
        // The re-invite is tracked before the presenter check, so it is logged even when no
        // presenter is left.
        MeetEventTracker.logReInvite();
        if (presenter != null) {
            presenter.reInvite(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The position names the long-pressed row and is read back later from the same menu info
        // by the handlers in onContextItemSelected.
        int position = ((ContextMenuRecyclerView.ItemContextMenuInfo) menuInfo).position;
        SessionParticipant roster = adapter.getItemAt(position);
        // Missing rows, the grid placeholder and pending waiting participants leave the menu
        // empty, so no context menu items appear for them.
        if (roster == null || roster == ParticipantGridAdapter.placeholderItem) {
            return;
        }
        if(roster.getWaitingUserStatus() == WaitingUserStatus.pending){
            return;
        }
        //show menu items
        addParticipantMenuItems(menu, roster, 13);
    }

    /**
     * The role rule for unmuting others is checked again here when the item is chosen: host with
     * hostCanUnmuteOthers, or presenter with presenterCanUnmuteOthers; the own row always unmutes
     * itself.
     */
    private void onUnmute(ContextMenuRecyclerView.ItemContextMenuInfo info) {
        LiveMeetManager.logToSessionWithTag("User Action", "onUnmute of ParticipantFragment");
        SessionParticipant item = adapter.getItemAt(info.position);
        SessionParticipant myself = LiveMeetManager.getInstance().getMyRoster();
        if (presenter != null) {
            if (item.isMyself2()){
                presenter.unmuteMyself();
            } else if ((myself.isHost() && MeetRoleChecker.hostCanUnmuteOthers()) ||
                    (myself.isPresenter() && MeetRoleChecker.presenterCanUnmuteOthers())) {
                presenter.unmuteParticipant(item);
            }
        }
    }

    /**
     * Builds the menu from the local user's role and the target's state; the ids it adds are the
     * ones onContextItemSelected switches on.
     */
    protected void addParticipantMenuItems(ContextMenu menu, SessionParticipant participant, int groupId) {
        if (participant == null ||
                !ParticipantFragment.hasParticipantActions(participant)) {
            return;
        }

        SessionParticipant.InviteResponse rsvp = participant.getInviteResponse();
        // Invite again is offered to anyone offline whose response is no response, left or
        // waiting, and whose state is not 20, whatever the local user's role.
        if (!participant.isOnlineNow() &&
                (rsvp == SessionParticipant.InviteResponse.NO_RESPONSE ||
                        rsvp == SessionParticipant.InviteResponse.LEFT ||
                        rsvp == SessionParticipant.InviteResponse.WAIT_FOR_RESPONSE) && participant.getState() != 20) {
            menu.add(groupId, 6, Menu.NONE, R.string.invite_again);
        }

        boolean isHost = LiveMeetManager.getInstance().isHost();
        boolean isPresenter = LiveMeetManager.getInstance().isPresenter();

        // Hosts and presenters get controls only for online participants; for offline ones only
        // invite again may have been added above.
        if (isHost || isPresenter) {
            if (participant.isOnlineNow()) {
                // Example: a host long-pressing an online, unmuted attendee in VoIP, while the
                // host is in VoIP too, gets make host (when enabled), make presenter, remove (when
                // the binder allows), mute all and mute.
                if (isHost && !participant.isHost()
                        && BooleanResourceCache.getInstance().isEnabled(R.bool.enable_make_host)
                        && !participant.isPureTelephonyRoster()) {
                    menu.add(groupId, 7, Menu.NONE, R.string.make_host);
                }
                if (!participant.isPresenter() && !participant.isPureTelephonyRoster()) {
                    menu.add(groupId, 1, Menu.NONE, R.string.make_presenter);
                }
                // Remove needs host rights and the binder setting, and is never offered on the
                // local user's own row.
                if (isHost && LiveMeetManager.getInstance().getBinderObject().isRemoveParticipantEnabled() && !participant.isMyself2()) {
                    menu.add(groupId, 8, Menu.NONE, R.string.remove);
                }
                // Muting others is allowed only while the local user is in VoIP or a telephony
                // session; a missing own roster disables it.
                SessionParticipant myselfRoster = LiveMeetManager.getInstance().getMyRoster();
                boolean canMutePeople = myselfRoster != null &&
                        (myselfRoster.isInVoipChannel() || myselfRoster.isInTelephonySession());
                if (myselfRoster != null && canMutePeople) {
                    menu.add(groupId, 2, Menu.NONE, R.string.mute_all);
                }

                // VoIP is tested before telephony, so a participant in both is judged by its VoIP
                // mute state.
                if (canMutePeople && participant.isInVoipChannel() && !participant.isMuted()) {
                    menu.add(groupId, 0, Menu.NONE, R.string.mute);
                } else if (canMutePeople && participant.isInTelephonySession() && !participant.isTelephoneMuted()) {
                    menu.add(groupId, 0, Menu.NONE, R.string.mute);
                }
                // On its own row a host or presenter gets unmute and leave VoIP in VoIP, unmute on
                // the phone, or ways to join audio when in neither.
                if (participant.isMyself2()) {
                    if (participant.isInVoipChannel()) {
                        if (participant.isMuted()) {
                            menu.add(groupId, 5, Menu.NONE, R.string.unmute);
                        }
                        menu.add(groupId, 3, Menu.NONE, R.string.leave_voip);
                    } else if (participant.isInTelephonySession()) {
                        if (participant.isTelephoneMuted()) {
                            menu.add(groupId, 5, Menu.NONE, R.string.unmute);
                        }
                    } else {
                        if (MeetRoleChecker.isVoipEnabled()) {
                            menu.add(groupId, 9, Menu.NONE, R.string.call_using_voip);
                        }
                        if (MeetRoleChecker.isTelephonyEnabled() && LiveMeetManager.getInstance().hasTelephony()) {
                            // call using telephony
                            menu.add(groupId, 10, Menu.NONE, R.string.dial_in);
                        }
                    }
                } else {
                    // Other rows get unmute only when the role allows unmuting others and the
                    // participant is muted on the channel it uses.
                    if ((isHost && MeetRoleChecker.hostCanUnmuteOthers()) || (isPresenter && MeetRoleChecker.presenterCanUnmuteOthers())) {
                        if (canMutePeople && participant.isInVoipChannel() && participant.isMuted()) {
                            menu.add(groupId, 5, Menu.NONE, R.string.unmute);
                        } else if (canMutePeople && participant.isInTelephonySession() && participant.isTelephoneMuted()) {
                            menu.add(groupId, 5, Menu.NONE, R.string.unmute);
                        }
                    }
                }
            }
        } else if (participant.isMyself2()) {
            if (participant.isInVoipChannel()) {
                if (participant.isMuted()) {
                    if (MeetRoleChecker.canUnmuteSelf()) {
                        menu.add(groupId, 5, Menu.NONE, R.string.unmute);
                    }
                } else {
                    menu.add(groupId, 0, Menu.NONE, R.string.mute);
                }
                menu.add(groupId, 3, Menu.NONE, R.string.leave_voip);
            } else if (participant.isInTelephonySession()) {
                if (participant.isTelephoneMuted()) {
                    if (MeetRoleChecker.canUnmuteSelf()) {
                        menu.add(groupId, 5, Menu.NONE, R.string.unmute);
                    }
                } else {
                    menu.add(groupId, 0, Menu.NONE, R.string.mute);
                }
            } else {
                // Not in any audio yet: VoIP needs it enabled, dial in needs telephony both
                // enabled and available for this meeting.
                if (MeetRoleChecker.isVoipEnabled()) {
                    menu.add(groupId, 9, Menu.NONE, R.string.call_using_voip);
                }
                if (MeetRoleChecker.isTelephonyEnabled() && LiveMeetManager.getInstance().hasTelephony()) {
                    // call using telephony
                    menu.add(groupId, 10, Menu.NONE, R.string.dial_in);
                }
            }
        }

    }

    /**
     * The invite item shows a MenuButton as its action view, whose taps go to onInviteClicked;
     * onOptionsItemSelected handles the item when it is selected as a plain menu item.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_participants, menu);
        inviteMenuItem = menu.findItem(R.id.menu_invite);
        MenuButton menuButton = new MenuButton(getContext());
        menuButton.setText(getString(R.string.invite));
        menuButton.setOnClickListener(this::onInviteClicked);
        inviteMenuItem.setActionView(menuButton);

        // show the invite menu?
        boolean isAttendee = LiveMeetManager.getInstance().isAttendee();
        // Hidden when invites are not allowed, when the connection lacks meet invite support, or
        // for an attendee without attendeeCanInvite; a host is not an attendee, so only the first
        // two apply.
        boolean hideInvite = !MeetRoleChecker.isInviteAllowed() ||
                !MepCoreManager.getInstance().getSessionManager().getConnectionManager().supportsMeetInvite() ||
                !(MeetRoleChecker.attendeeCanInvite() || !isAttendee);
        if (presenter != null) {
            // Also hidden whenever the presenter reports the meeting as active.
            hideInvite = hideInvite || presenter.isMeetingActive();
        }
        String brandId = AppContext.getInstance().getConfig().getBranding().getName();
        // The branding name is compared with one fixed name; for it, the item is also hidden when
        // no SDK callbacks are set and capability 16 is absent.
        boolean isSdk = "Example Kit".equals(brandId);

        // SDK app, invite is disabled, and no callback
        if (hideInvite || (isSdk && LiveMeetManager.getSdkCallbacks() == null
                && !MEPClient.hasCapability(16))) {
            inviteMenuItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_invite) {
            inviteMembers();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tries each route in turn and stops at the first that applies: the user limit check, a
     * registered start listener, SDK callbacks, then the broadcast.
     */
    protected void inviteMembers() {
        // check the binder members
        int memberCount = LiveMeetManager.getInstance().getBinderObject().getUsers(true).size() - 1;
        if (ErrorDialogUtil.checkUsersLimit(true, memberCount)) {
            return;
        }

        String meetSessionKey = LiveMeetManager.getInstance().getSessionKey();
        // A start listener cached under the session key takes over the invite and receives null
        // for both arguments.
        MeetListeners listeners = (MeetListeners) ValueCache.getInstance()
                .get(meetSessionKey, "MeetSessionController");
        if (listeners != null && listeners.getStartListener() != null) {
            listeners.getStartListener().onEvent(null, null);
            return;
        }
        if (LiveMeetManager.getSdkCallbacks() != null) {
            Log.i(TAG, "click invite: notify callback");
            // The meet object is fetched first; on error the callback is still called, with null
            // instead of the object.
            LiveMeetManager.getInstance().getMeetObj(new ResultCallback<FeedContract>() {
                @Override
                public void onSuccess(FeedContract feedContract) {
                    LiveMeetManager.getSdkCallbacks().onInviteMembers(null, feedContract);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    LiveMeetManager.getSdkCallbacks().onInviteMembers(null, null);
                }
            });
            return;
        }

        List<BoardCollaborator> members = LiveMeetManager.getInstance().getBinderObject().getUsers(true);
        // Stays empty when no presenter is left, so no teams are added below.
        List<BoardCollaborator> teams = new ArrayList<>();
        // fill team members from presenter
        if (presenter != null) {
            teams = presenter.getTeams();
        }

        Bundle data = new Bundle();
        // enable private meeting
        boolean enablePrivateMeeting = MeetUtil.canDeleteBinderMeet(LiveMeetManager.getInstance().getBinderObject());

        // add the participants
        List<Roster> participants = LiveMeetManager.getInstance().getParticipants();
        // The already invited list is built only when there are participants; rosters that are not
        // SessionParticipant and phone-only rosters are skipped, and teams are added only inside
        // this branch.
        if (participants != null && !participants.isEmpty()) {
            List<EntityVO> ms = new ArrayList<>();
            for (Roster p : participants) {
                if (!(p instanceof SessionParticipant)) {
                    continue;
                }
                SessionParticipant participant = (SessionParticipant) p;
                if (participant.isPureTelephonyRoster()) {
                    continue;
                }
                UserObjectVO vo = new UserObjectVO();
                vo.setItemId(participant.getId());
                vo.setObjectId(participant.getObjectId());
                ms.add(vo);
            }

            // Add the teams
            for (BoardCollaborator member : teams) {
                UserObjectVO vo = new UserObjectVO();
                vo.setItemId(member.getId());
                vo.setObjectId(member.getObjectId());
                ms.add(vo);
            }

            data.putParcelable("extra_invited_members", ParcelUtils.wrap(ms));
        }

        // Every binder member and then every team, each wrapped as a Parcelable, form the initial
        // member list.
        List<Parcelable> bs = new ArrayList<>();
        // Add the board members
        for (BoardCollaborator member : members) {
            bs.add(ParcelUtils.wrap(BinderMemberVO.from(member)));
        }
        // Add Teams
        for (BoardCollaborator team : teams) {
            bs.add(ParcelUtils.wrap(UserTeamVO.from(team.getPermissions())));
        }

        data.putBoolean("invite_support_email", true);
        data.putBoolean("invite_enable_private_meeting", enablePrivateMeeting);
        data.putParcelableArrayList("initial_members", new ArrayList<>(bs));

        // The whole bundle goes out as an INVITE_MEMBERS broadcast with invite type 5.
        Intent intent = new Intent(BroadcastActions.INVITE_MEMBERS);
        intent.putExtra("invite_type", 5);
        intent.putExtras(data);
        BroadcastSender.getInstance(getContext()).sendBroadcast(intent);
    }


    @Override
    public void onInviteSent() {
        UiUtils.showToastMessage(getContext(), getString(R.string.invite_sent));
    }

    /**
     * Every item has to be a SessionParticipant, or the cast below throws; the adapter's groups
     * are rebuilt from the list and then redrawn.
     */
    @Override
    public void setListItems(List<Roster> items) {
        List<SessionParticipant> ps = new ArrayList<>();
        for (Roster p : items) {
            ps.add((SessionParticipant) p);
        }
        if (adapter != null) {
            adapter.rebuildGroups(ps);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Null rosters are logged and ignored; the RSVP lookup result is not read, and the participant
     * is added on both success and error.
     */
    @Override
    public void onParticipantAdded(SessionParticipant participant) {
        if (participant == null) {
            Log.w(TAG, "onUserRosterEnter(), roster is null");
            return;
        }
        if (presenter != null) {
            presenter.retrieveMembersRsvpStatus(Arrays.asList(new Roster[]{participant}), new ResultCallback<List<Roster>>() {
                @Override
                public void onSuccess(List<Roster> memberRSVPs) {
                    // Checked again inside the callback, since onDestroy may have cleared the
                    // adapter by then.
                    if (adapter != null) {
                        adapter.addParticipant(participant);
                    }
                }
                @Override
                public void onError2(int errorCode, String message) {
                    if (adapter != null) {
                        adapter.addParticipant(participant);
                    }
                }
            });
        }
    }

    @Override
    public void onParticipantRemoved(SessionParticipant participant) {
        if (participant == null) {
            Log.w(TAG, "onUserRosterUpdated(), roster is null");
            return;
        }
        if (adapter != null) {
            // find user by id
            SessionParticipant p = adapter.findParticipantById(participant.getId());
            if (p == null) {
                adapter.addParticipant(participant);
            } else {
                adapter.refresh();
            }
        }
    }

    /**
     * Null updates are ignored; otherwise the adapter updates the participant's item.
     */
    @Override
    public void onParticipantUpdated(SessionParticipant participant) {
        if (participant == null) {
            return;
        }
        if (adapter != null) {
            adapter.updateItem(participant);
        }
    }

    @Override
    public void setMuteLocked(boolean locked) {
        if (inviteMenuItem != null) {
            inviteMenuItem.setVisible(locked);
        }
    }

    @Override
    public void showToast(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Every roster is cast to SessionParticipant as in setListItems and passed to the adapter as
     * search results.
     */
    @Override
    public void updateOnlineParticipants(List<Roster> roster) {
        List<SessionParticipant> rs = new ArrayList<>();
        for (Roster r : roster) {
            rs.add((SessionParticipant) r);
        }
        if (adapter != null) {
            adapter.setSearchResults(rs);
        }
    }

    @Override
    public void showMessage(int message) {
        MXAlertDialog.showMessage(getContext(), getString(message), null);
    }

    @Override
    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Images are recycled while the adapter still exists, then adapter and presenter are cleared,
     * so later callbacks find null and do nothing; the wake setting from onCreate is reset last.
     */
    @Override
    public void onDestroy() {
        ImageRecycler.recycleViews(adapter);
        adapter = null;

        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        LiveMeetManager.getInstance().setWakeWhenForeground(false);
        super.onDestroy();
    }
}
