/*
 * Shows the participants of a live meeting in a list and lets the local user act on them through a
 * context menu built for each row. onCreate makes the presenter and reads the meeting settings
 * from ValueCache. onViewCreated gets the adapter from the subclass, wires the list and attaches
 * the presenter, which then pushes roster changes back through the ParticipantView callbacks. A
 * tap or long press runs onCreateContextMenu, then addContextMenuItems with group 13, and
 * onContextItemSelected routes the chosen item id to a presenter call. onDestroyView detaches the
 * presenter, and onDestroy recycles images and cleans the presenter up.
 */
package com.belrazo.binder.ui.meet.participant;

import app.core.BroadcastActions;

import app.core.ValueCache;
import app.config.BooleanResourceCache;
import app.interactor.ResultCallback;
import app.media2.ErrorDialogUtil;
import app.media2.ImageRecycler;
import app.meet3.MeetListeners;
import app.model2.BoardCollaborator;
import app.model2.SessionParticipant;
import app.model2.SessionParticipant.InviteResponse;
import app.page.BaseFragment;
import app.res.R;
import app.util.MeetUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.belrazo.binder.ui.common.ActionMenuButton;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.meet.MeetNoticeDialog;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.Roster;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import parcel.ParcelUtils;

import settings.MeetSettings;

import feed.FeedContract;

import broadcast.BroadcastSender;

import meetconfig.MeetEventTracker;
import app.meet.MeetRoleChecker;

/**
 * Subclasses supply the adapter through createAdapter, and their layout must contain an
 * AbsListView with id android.R.id.list.
 */
public abstract class ParticipantFragment extends BaseFragment
        implements ParticipantView, AdapterView.OnItemClickListener {

    private static final String LOG_TAG = ParticipantFragment.class.getSimpleName();

    /**
     * Set in onViewCreated; the action handlers use it to map a context-menu position back to its
     * SessionParticipant.
     */
    protected AbsListView listView;
    /**
     * Null until onViewCreated and again after onDestroy.
     */
    private BaseParticipantAdapter adapter;
    /**
     * Created in onCreate, attached in onViewCreated, detached in onDestroyView, and cleaned up
     * and nulled in onDestroy.
     */
    private ParticipantPresenter presenter;
    /**
     * Looked up in onCreate under the current session key; onInviteClicked does its own lookup
     * into a local variable of the same name.
     */
    protected MeetListeners meetSession;
    /**
     * Stays null when no session controller was cached, and addContextMenuItems then treats
     * re-invite as allowed.
     */
    protected MeetSettings meetSessionInfo;
    /**
     * Cleared to null whenever it is dismissed, so dismissing a second time does nothing.
     */
    private MeetNoticeDialog inviteFragment;

    /**
     * Returns true at the first listed row that has JOINED and is on telephony or VoIP; returns
     * false when the adapter is null or has no such row. The local user's own row counts too.
     */
    private boolean hasJoinedMediaParticipant() {

        if (adapter != null) {
            SessionParticipant element;
            for (int i = 0; i < adapter.getCount(); i++) {
                element = adapter.getItem(i);
                if (element.getInviteResponse() == InviteResponse.JOINED &&
                        (element.isInTelephonySession() || element.isInVoipChannel())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Exceptions from dismiss are caught and printed so that onDestroyView still reaches
     * super.onDestroyView.
     */
    private void dismissInviteFragment() {
        try {
            if (inviteFragment != null) {
                inviteFragment.dismiss();
                inviteFragment = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Predicts whether a row would get any menu entry by computing one flag per action and OR-ing
     * them, and returns false if the row or the local roster is null. For example, a plain
     * attendee looking at another online participant gets selfMute, leaveVoip and call all false
     * because the row isn't theirs, the moderation flags false, and inviteAgain false because the
     * row is online, so the result is false and no menu opens.
     */
    public static boolean hasParticipantActions(SessionParticipant element) {
        boolean show = false;

        SessionParticipant me = LiveMeetManager.getInstance().getMyRoster();

        if (element != null && me != null) {
            boolean myHost = me.isHost();
            boolean myPresenter = me.isPresenter();
            boolean isMyself = element.isMyself2();

            // Self-mute counts only on the user's own row, and only while the user is on VoIP or
            // telephony.
            boolean selfMuteShown = (me.isInVoipChannel() || me.isInTelephonySession()) && isMyself;
            boolean makeHostShown;
            boolean makePresenterShown;
            boolean muteAllShown;
            boolean muteShown;

            // Without a host or presenter role, none of the moderation actions apply.
            if (!myHost && !myPresenter) {
                makeHostShown = false;
                makePresenterShown = false;
                muteAllShown = false;
                muteShown = false;
            } else {
                // Make-presenter counts for any row that isn't already a presenter, including the
                // user's own.
                makeHostShown = myHost && !element.isHost();
                makePresenterShown = !element.isPresenter();

                boolean mediaStarted = me.isInVoipChannel() || me.isInTelephonySession();
                // Muting another row needs the local user's media to be running; the VoIP mute
                // state is checked first, then the telephone mute state, and a row in neither
                // channel can't be muted.
                if (!isMyself && mediaStarted) {
                    if (element.isInVoipChannel()) {
                        muteShown = !element.isMuted();
                    } else if (element.isInTelephonySession()) {
                        muteShown = !element.isTelephoneMuted();
                    } else {
                        muteShown = false;
                    }
                } else {
                    muteShown = false;
                }
                // Here mute-all depends only on the user's own media, while addContextMenuItems
                // also requires hasJoinedMediaParticipant.
                muteAllShown = mediaStarted;
            }

            boolean leaveVoipShown = isMyself && me.isInVoipChannel();
            boolean callShown = isMyself && !me.isInVoipChannel() && !me.isInTelephonySession();
            boolean inviteAgainShown;

            // An offline row can only be re-invited, and only when its response is NO_RESPONSE,
            // LEFT or WAIT_FOR_RESPONSE. selfMuteShown is not reset here, so it still counts for
            // an offline own row.
            if (!element.isOnlineNow()) {
                inviteAgainShown = element.getInviteResponse() == InviteResponse.NO_RESPONSE ||
                        element.getInviteResponse() == InviteResponse.LEFT ||
                        element.getInviteResponse() == InviteResponse.WAIT_FOR_RESPONSE;
                callShown = false;
                makeHostShown = false;
                makePresenterShown = false;
                muteAllShown = false;
                muteShown = false;
                leaveVoipShown = false;
            } else {
                inviteAgainShown = false;
            }

            show = makeHostShown ||
                    makePresenterShown ||
                    muteShown ||
                    selfMuteShown ||
                    muteAllShown ||
                    leaveVoipShown ||
                    callShown ||
                    inviteAgainShown;
        }

        return show;
    }

    /**
     * Handles menu id 6. The tracker event is logged before the presenter check, so it is recorded
     * even when no presenter exists.
     */
    private void onInviteAgain(AdapterView.AdapterContextMenuInfo menuInfo) {
        LiveMeetManager.logWithTag("User Action", "onInviteAgain of ParticipantFragment");

        SessionParticipant roster = (SessionParticipant) listView.getItemAtPosition(menuInfo.position);

        MeetEventTracker.logReInvite();

        if (presenter != null) {
            presenter.reInvite(roster);
        }
    }

    /**
     * Handles menu id 3; it needs no row because it acts on the local user.
     */
    private void onLeaveVoip() {
        LiveMeetManager.logWithTag("User Action", "onLeaveVoip of ParticipantFragment");

        if (presenter != null) {
            presenter.leaveVoip();
        }
    }

    /**
     * Handles menu id 7 and skips a null row.
     */
    private void onMakeHost(AdapterView.AdapterContextMenuInfo menuInfo) {

        LiveMeetManager.logWithTag("User Action", "onMakeHost of ParticipantFragment");

        SessionParticipant roster = (SessionParticipant) listView.getItemAtPosition(menuInfo.position);
        if (roster != null) {
            presenter.promoteParticipant(roster);
        }
    }

    /**
     * Handles menu id 1 by passing the row to presenter.assignHost.
     */
    private void onMakePresenter(AdapterView.AdapterContextMenuInfo menuInfo) {
        LiveMeetManager.logWithTag("User Action", "onMakePresenter of ParticipantFragment");
        SessionParticipant roster = (SessionParticipant) listView.getItemAtPosition(menuInfo.position);

        if (presenter != null) {
            presenter.assignHost(roster);
        }
    }

    /**
     * Handles menu id 0. The same id serves the user's own row, which goes to muteMyself, and
     * other rows, which go to muteParticipant.
     */
    private void onMute(AdapterView.AdapterContextMenuInfo menuInfo) {
        LiveMeetManager.logWithTag("User Action", "onMute of ParticipantFragment");
        SessionParticipant roster = (SessionParticipant) listView.getItemAtPosition(menuInfo.position);

        if (presenter != null) {
            if (roster.isMyself2()) {
                presenter.muteMyself();
            } else {
                presenter.muteParticipant(roster);
            }
        }

    }

    /**
     * Handles menu id 2; it needs no row.
     */
    private void onMuteAll() {

        LiveMeetManager.logWithTag("User Action", "onMuteAllButtonPressed of ParticipantFragment");

        if (presenter != null) {
            presenter.muteAllParticipants();
        }
    }

    /**
     * Handles menu id 8; unlike the other handlers, it writes no user-action log.
     */
    private void onRemoveParticipant(AdapterView.AdapterContextMenuInfo menuInfo) {
        SessionParticipant roster = (SessionParticipant) listView.getItemAtPosition(menuInfo.position);

        if (presenter != null) {
            presenter.removeParticipant(roster);
        }
    }

    /**
     * Handles menu id 5. For another participant the role permission is checked again at selection
     * time, so if the user's role changed after the menu opened, the choice does nothing.
     */
    private void onUnmute(AdapterView.AdapterContextMenuInfo menuInfo) {
        LiveMeetManager.logWithTag("User Action", "onUnmute of ParticipantFragment");
        SessionParticipant roster = (SessionParticipant) listView.getItemAtPosition(menuInfo.position);
        SessionParticipant me = LiveMeetManager.getInstance().getMyRoster();

        if (presenter != null) {
            if (roster.isMyself2()) {
                presenter.unmuteMyself();
            } else if ((me.isHost() && MeetRoleChecker.hostCanUnmuteOthers()) || (me.isPresenter() && MeetRoleChecker.presenterCanUnmuteOthers())) {
                presenter.unmuteParticipant(roster);
            }
        }

    }

    /**
     * The state list itself is ignored; redrawing every row makes the adapter read the current
     * audio states again.
     */
    @Override
    public void onAudioStatesChanged(List<AudioSession.AudioState> statesLeft) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds items whose ids onContextItemSelected maps to handlers, and adds nothing when
     * hasParticipantActions rejects the row. Roles are read from LiveMeetManager, not from the
     * row.
     */
    protected void addContextMenuItems(ContextMenu menu, SessionParticipant element,
                                       int groupId) {
        if (element != null && hasParticipantActions(element)) {
            InviteResponse inviteRespond = element.getInviteResponse();
            // Re-invite is offered for offline rows with these responses, as long as the settings
            // allow it (or are absent) and the row's state is not 20.
            if (!element.isOnlineNow() && (inviteRespond == InviteResponse.NO_RESPONSE
                    || inviteRespond == InviteResponse.LEFT
                    || inviteRespond == InviteResponse.WAIT_FOR_RESPONSE)) {
                if ((meetSessionInfo == null || meetSessionInfo.isInviteAgainAllowed()) && element.getState() != 20) {
                    menu.add(groupId, 6, 0, R.string.invite_again);
                }
            }

            boolean myHost = LiveMeetManager.getInstance().isHost();
            boolean myPresenter = LiveMeetManager.getInstance().isPresenter();
            // Attendee branch: only the user's own row gets items. On VoIP it gets mute or unmute
            // plus leave VoIP; on telephony, mute or unmute only, with unmute gated by
            // canUnmuteSelf. With no media it gets call-using-VoIP and dial-in, each subject to
            // its feature flags.
            if (!myHost && !myPresenter) {
                if (element.isMyself2()) {
                    if (element.isInVoipChannel()) {
                        if (element.isMuted()) {
                            if (MeetRoleChecker.canUnmuteSelf()) {
                                menu.add(groupId, 5, 0, R.string.unmute);
                            }
                        } else {
                            menu.add(groupId, 0, 0, R.string.mute);
                        }
                        menu.add(groupId, 3, 0, R.string.leave_voip);
                    } else if (element.isInTelephonySession()) {
                        if (element.isTelephoneMuted()) {
                            if (MeetRoleChecker.canUnmuteSelf()) {
                                menu.add(groupId, 5, 0, R.string.unmute);
                            }
                        } else {
                            menu.add(groupId, 0, 0, R.string.mute);
                        }
                    } else {
                        if (MeetRoleChecker.isVoipEnabled()) {
                            menu.add(groupId, 9, 0, R.string.call_using_voip);
                        }
                        if (MeetRoleChecker.isTelephonyEnabled() && LiveMeetManager.getInstance().hasTelephony()) {
                            menu.add(groupId, 10, 0, R.string.dial_in);
                        }
                    }
                }
            } else {
                // True when any listed row has joined with media; it is combined with the user's
                // own media state below for mute-all.
                boolean mediaStarted = hasJoinedMediaParticipant();

                // In the moderator branch, offline rows get nothing beyond the re-invite item.
                if (element.isOnlineNow()) {
                    // Make-host requires the user to be host, the row not to be host, the
                    // enable_make_host resource flag, and a row that isn't telephony-only.
                    if (myHost && !element.isHost() && BooleanResourceCache.getInstance().isEnabled(R.bool.enable_make_host) && !element.isPureTelephonyRoster()) {
                        menu.add(groupId, 7, 0, R.string.make_host);
                    }
                    if (!element.isPresenter() && !element.isPureTelephonyRoster()) {
                        menu.add(groupId, 1, 0, R.string.make_presenter);
                    }
                    // Removal is offered only to the host, and only where the binder allows it.
                    if (myHost && LiveMeetManager.getInstance().getBinderObject().isRemoveParticipantEnabled()) {
                        menu.add(groupId, 8, 0, R.string.remove_participant);
                    }

                    SessionParticipant me = LiveMeetManager.getInstance().getMyRoster();
                    // This is the local user's own media state. Mute is then offered for any
                    // online row that is unmuted in its channel, the user's own row included.
                    boolean isMediaStarted = me != null && (me.isInVoipChannel() || me.isInTelephonySession());
                    if (isMediaStarted && element.isInVoipChannel() && !element.isMuted()) {
                        menu.add(groupId, 0, 0, R.string.mute);
                    } else if (isMediaStarted && element.isInTelephonySession() && !element.isTelephoneMuted()) {
                        menu.add(groupId, 0, 0, R.string.mute);
                    }
                    // Mute-all needs both the user's own media and at least one joined media row.
                    // For example, a host alone on VoIP qualifies, because the host's own row
                    // counts.
                    if (isMediaStarted && mediaStarted) {
                        menu.add(groupId, 2, 0, R.string.mute_all);
                    }

                    // In this branch the user's own row is offered unmute without the
                    // canUnmuteSelf check that attendees get.
                    if (element.isMyself2()) {
                        if (element.isInVoipChannel()) {
                            if (element.isMuted()) {
                                menu.add(groupId, 5, 0, R.string.unmute);
                            }
                            menu.add(groupId, 3, 0, R.string.leave_voip);
                        } else if (element.isInTelephonySession()) {
                            if (element.isTelephoneMuted()) {
                                menu.add(groupId, 5, 0, R.string.unmute);
                            }
                        } else {
                            if (MeetRoleChecker.isVoipEnabled()) {
                                menu.add(groupId, 9, 0, R.string.call_using_voip);
                            }
                            if (MeetRoleChecker.isTelephonyEnabled() && LiveMeetManager.getInstance().hasTelephony()) {
                                menu.add(groupId, 10, 0, R.string.dial_in);
                            }
                        }
                    } else if ((myHost && MeetRoleChecker.hostCanUnmuteOthers()) || (myPresenter && MeetRoleChecker.presenterCanUnmuteOthers())) {
                        if (isMediaStarted && element.isInVoipChannel() && element.isMuted()) {
                            menu.add(groupId, 5, 0, R.string.unmute);
                        } else if (isMediaStarted && element.isInTelephonySession() && element.isTelephoneMuted()) {
                            menu.add(groupId, 5, 0, R.string.unmute);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called once for each view creation, from onViewCreated.
     */
    protected abstract BaseParticipantAdapter createAdapter();

    /**
     * Takes the first route that applies. If the users-limit check returns true, it stops. A
     * cached session controller with a start listener gets the event. Registered SDK callbacks get
     * onInviteMembers with the meeting object, fetched asynchronously, or with null on error.
     * Otherwise it broadcasts an invite request carrying the current members.
     */
    protected void onInviteClicked() {
        // The count passed is the binder's user list size minus one.
        if (ErrorDialogUtil.checkUsersLimit(true, LiveMeetManager.getInstance().getBinderObject().getUsers(true).size() - 1)) {
            return;
        }

        LiveMeetManager.logWithTag("User Action", "Invite button clicked");
        // Looked up again at click time rather than reusing the field set in onCreate.
        MeetListeners meetSession = (MeetListeners) ValueCache.getInstance().get(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (meetSession != null && meetSession.getStartListener() != null) {
            meetSession.getStartListener().onEvent(null, null);
            return;
        } else {
            if (LiveMeetManager.getSdkCallbacks() != null) {
                Log.i(LOG_TAG, "click invite: notify callback");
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
        }

        List<BoardCollaborator> boardMembers = LiveMeetManager.getInstance().getBinderObject().getUsers(true);
        List<BoardCollaborator> teamMembers = new ArrayList<>();

        if (presenter != null) {
            teamMembers = presenter.getTeams();
        }

        Bundle args = new Bundle();
        boolean show = MeetUtil.canDeleteBinderMeet(LiveMeetManager.getInstance().getBinderObject());

        // Members already in the meeting, except telephony-only rosters, are listed as invited
        // together with the presenter's teams. This is done only when the participant list is
        // non-empty, so teams are also left out when it is empty.
        List<Roster> participants = LiveMeetManager.getInstance().getParticipants();
        List<Parcelable> list = new ArrayList<>();
        if (participants != null && !participants.isEmpty()) {
            List<EntityVO> invitedMembers = new ArrayList<>();
            for (Roster participant : participants) {
                if (participant instanceof SessionParticipant) {
                    SessionParticipant p = (SessionParticipant) participant;
                    if (p.isPureTelephonyRoster()) {
                        continue;
                    }
                    EntityVO t = new UserObjectVO();
                    t.setItemId(p.getId());
                    t.setObjectId(p.getObjectId());
                    invitedMembers.add(t);
                }
            }

            Iterator<BoardCollaborator> iterator = teamMembers.iterator();

            while (iterator.hasNext()) {
                BoardCollaborator permission = iterator.next();

                EntityVO ux = new UserObjectVO();
                ux.setItemId(permission.getId());
                ux.setObjectId(permission.getObjectId());
                invitedMembers.add(ux);
            }

            args.putParcelable("extra_invited_members", ParcelUtils.wrap(invitedMembers));
        }

        // Initial members are the binder users followed by the teams, each team wrapped as a
        // UserTeamVO built from its permissions.
        for (BoardCollaborator member : boardMembers) {
            list.add(ParcelUtils.wrap(BinderMemberVO.from(member)));
        }
        for (BoardCollaborator member : teamMembers) {
            list.add(ParcelUtils.wrap(UserTeamVO.from(member.getPermissions())));
        }

        args.putBoolean("invite_support_email", true);
        args.putBoolean("invite_enable_private_meeting", show);
        args.putParcelableArrayList("initial_members", new ArrayList<>(list));

        // The bundle's extras are copied onto the intent along with invite_type 5.
        Intent intent = new Intent(BroadcastActions.INVITE_MEMBERS);
        intent.putExtra("invite_type", 5);
        intent.putExtras(args);
        BroadcastSender.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Returns false whenever no presenter exists, that is, before onCreate and after onDestroy.
     */
    public boolean isInviteAllowed() {
        if (presenter != null) {
            return presenter.canInvite();
        }
        return false;
    }

    /**
     * Notify-on-change is turned off so that add and sort don't each redraw; one
     * notifyDataSetChanged follows. No duplicate check is made here.
     */
    @Override
    public void onParticipantAdded(SessionParticipant roster) {
        if (roster == null) {
            Log.w(LOG_TAG, "onUserRosterEnter(), roster is null");
        } else if (adapter != null) {
            adapter.setNotifyOnChange(false);
            adapter.add(roster);
            adapter.sortItems();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The mute-lock flag drives the adapter's placeholder.
     */
    @Override
    public void setMuteLocked(boolean muted) {
        if (adapter != null) {
            adapter.setPlaceholderShown(muted);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onParticipantUpdated(SessionParticipant roter) {
        if (adapter != null) {
            adapter.updateItem(roter);
        }
    }

    /**
     * Re-sorts the current rows in place and redraws once.
     */
    @Override
    public void refreshList() {
        if (adapter != null) {
            adapter.setNotifyOnChange(false);
            adapter.sortItems();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onParticipantRemoved(SessionParticipant roster) {
        if (roster == null) {
            Log.w(LOG_TAG, "onUserRosterUpdated(), roster is null");
        } else {
            // When the auto_dismiss_notice flag is on and the local non-host user is the one
            // removed, the visible notice dialog is closed.
            if (BooleanResourceCache.getInstance().isEnabled(R.bool.auto_dismiss_notice)) {
                if (roster.isMyself2() && !roster.isHost() &&
                        inviteFragment != null && inviteFragment.isVisible()) {
                    inviteFragment.dismiss();
                    inviteFragment = null;
                }
            }

            // The row is looked up by getSsrc and added back only if it is missing, so a removed
            // participant stays listed instead of being deleted.
            if (adapter != null) {
                adapter.setNotifyOnChange(false);
                if (adapter.findItemById(roster.getSsrc()) == null) {
                    adapter.add(roster);
                    adapter.sortItems();
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void hideLoadingDialog() {
        ActionMenuButton.showProgress(getActivity(), false);
    }

    @Override
    public void onInviteSent() {
        UiUtils.showLongToastRes(getContext(), R.string.invite_sent);
    }

    @Override
    public void showToast(int res) {
        Toast.makeText(getContext(), res, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Only group 13, the group onCreateContextMenu passes, is handled here; other groups and
     * unknown ids go to super so that other menus still get their items.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Only items of the participant menu group are handled here
        if (menuItem.getGroupId() != 13) {
            return super.onContextItemSelected(menuItem);
        }

        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        switch (menuItem.getItemId()) {

            case 0:
                onMute(menuInfo);
                return true;

            case 1:
                onMakePresenter(menuInfo);
                return true;

            case 2:
                onMuteAll();
                return true;

            case 3:
                onLeaveVoip();
                return true;

            case 5:
                onUnmute(menuInfo);
                return true;

            case 6:
                onInviteAgain(menuInfo);
                return true;

            case 7:
                onMakeHost(menuInfo);
                return true;

            case 8:
                onRemoveParticipant(menuInfo);
                return true;

            // Ids 9 and 10 take no row; each logs and then posts a ShareStoppedEvent with its own
            // code.
            case 9:

                LiveMeetManager.logToSession("[UserAction]onParticipantFragment: MENU_ID_CALL_USING_VOIP");

                MeetEventBus.post(new MeetEventBus.ShareStoppedEvent(4097));
                return true;

            case 10:

                LiveMeetManager.logToSession("[UserAction]onParticipantFragment: MENU_ID_DIAL_IN");

                MeetEventBus.post(new MeetEventBus.ShareStoppedEvent(4098));
                return true;

            default:

                return super.onContextItemSelected(menuItem);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created here, before any view exists, and attached later in
        // onViewCreated.
        presenter = new ParticipantPresenterImpl();
        presenter.initialize(null);

        meetSession = (MeetListeners) ValueCache.getInstance().get(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (meetSession != null) {
            meetSessionInfo = meetSession.getSettings();
        }
    }



    /**
     * The row comes from the menu position; a null row gives an empty menu because
     * addContextMenuItems checks for null.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position;
        SessionParticipant t = (SessionParticipant) listView.getItemAtPosition(index);
        addContextMenuItems(menu, t, 13);
    }

    /**
     * Images are recycled while the adapter is still referenced, and only then is it cleared.
     */
    @Override
    public void onDestroy() {
        ImageRecycler.recycleViews(adapter);
        adapter = null;
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    /**
     * The presenter is detached before the views go away, so it stops calling into this view.
     */
    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        dismissInviteFragment();
        super.onDestroyView();
    }

    /**
     * A plain tap opens the same context menu as a long press.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        parent.showContextMenuForChild(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter exists before attachView, so presenter callbacks made from then on find it.
        adapter = createAdapter();

        listView = (AbsListView) view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnCreateContextMenuListener(this);
        listView.setOnItemClickListener(this);

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void showMessage(int message) {
        MXAlertDialog.showMessage(getContext(), getString(message), null);
    }

    /**
     * A null or empty list leaves the current rows untouched. Otherwise it replaces all rows, sets
     * the placeholder from isInviteAllowed, sorts, and sets notify-on-change back to true, which
     * the other update paths leave false.
     */
    @Override
    public void setListItems(List<Roster> items) {
        int index;
        index = 0;
        if (items != null && !items.isEmpty()) {
            adapter.setPlaceholderShown(isInviteAllowed());
            adapter.setNotifyOnChange(false);
            adapter.clear();
            while (index < items.size()) {
                Roster element = items.get(index);
                adapter.add((SessionParticipant) element);
                ++index;
            }

            adapter.sortItems();
            adapter.setNotifyOnChange(true);
            adapter.notifyDataSetChanged();
        }
    }
}
