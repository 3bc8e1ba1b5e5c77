/*
 * Drives a two-party call on top of a meet. On construction it registers on the meet event bus and
 * resolves the peer: either the one given, or the first board user who is not the current user. It
 * then loads the binder through a BoardCreator flow, and either starts the ring timer (host) or
 * enters CONNECTING (guest). Flow callbacks and meet user events move callState through
 * CONNECTING, CONNECTED, DECLINED, NO_ANSWER, CANCELED and ENDED, reporting changes to
 * boardCallback. The host may first add the peer to the binder and then invite them to the meet.
 * Once more than two people gather, the session switches to a full meet and drops its flow.
 */
package app.call3;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.model2.BoardCollaborator;
import app.model2.SessionParticipant;
import app.model2.User;
import app.model2.UserBinder;

import app.interactor.BoardCreator;
import app.interactor.BoardFlowApi;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.request.ChatSearchRequest;

import app.meet.MeetRoleChecker;

import app.core.UserModel;

import app.session.Connection;
import feed.FeedContract;
import com.belrazo.meetsdk.Participant;

import app.meet3.MeetParticipant;
import app.meet3.MeetUser;

import app.user.ChatFileContract;

import app.callback.BooleanCallback;

import app.call.CallSession;

import callstate.CallState;

import app.model.Tally;

/**
 * Call session for a 1:1 call held over a meet and its binder.
 */

public class MeetCallSession extends CallSession {
    private static final String TAG = MeetCallSession.class.getSimpleName();

    private final FeedContract host;
    private final UserBinder binder;

    /**
     * Tracks whether this object is registered on MeetEventBus, so release unregisters it at most
     * once.
     */
    private boolean subscribed;

    /**
     * Binder flow loaded in the constructor. It is set to null once released, after which
     * switchToMeet returns at once and releaseMeetSession does nothing.
     */
    private BoardFlowApi meetSession;

    /**
     * Peer resolved at construction. It can be replaced after a binder invitation when the invited
     * user had no user id. getPeer returns it only when the base class has no peer.
     */
    private ChatFileContract peer;
    /**
     * Current state returned by getState. It is null for a host until the call connects, declines,
     * times out or is canceled, and it is null again after release.
     */
    private CallState callState;

    /**
     * Created on the constructing thread's looper. onRingTimeout posts handleTimeout here, so the
     * timeout runs on that thread rather than the timer's.
     */
    private Handler handler = new Handler();

    public MeetCallSession(final ChatFileContract peer,
                           final FeedContract host, final Connection connection) {
        super(connection);

        this.host = host;
        // Register message bus
        MeetEventBus.register(this);
        subscribed = true;

        // host must be a MeetParticipant. Its meet session is the binder that the flow loads and
        // whose users seed the peer.
        binder = ((MeetParticipant) host).getMeetSession();

        ChatFileContract finalPeer = peer;
        // If every board user is the current user, peer stays null, and both invitation methods
        // then report error code 2 with "invalid peer".
        if (finalPeer == null) {
            // try to find peer from current board members
            for (BoardCollaborator collaborator : binder.getBoardBinder().getUsers()) {
                if (collaborator.isMyself2()) {
                    continue;
                }

                finalPeer = new UserModel(collaborator);
                break;
            }
        }
        this.peer = finalPeer;

        meetSession = new BoardCreator();
        meetSession.init(new BoardFlowApi.FlowChangeAdapter() {
            @Override
            public void onLoadStarted() {
                // Catches a peer who is already in VoIP or telephony when loading begins, moving
                // the call straight to CONNECTED.
                checkPeerJoined();
                meetSession.markAsRead(null);
            }

            @Override
            public void onOnlineChanged(boolean isBoardListLoaded) {
                checkPeerJoined();
                // Marks the binder read only once the board list has loaded. An online change
                // before that only re-checks the peer.
                if (isBoardListLoaded) {
                    meetSession.markAsRead(null);
                }
            }

            @Override
            public void onSynced() {
                // Only a host with a known peer queries the peer's RSVP status. The peer must be a
                // UserModel to supply the user id that keys the returned map.
                if (LiveMeetManager.getInstance().isHost() && MeetCallSession.this.peer != null) {
                    // check whether the peer declined the binder invitation
                    final String userId = ((UserModel) MeetCallSession.this.peer).getUser().getUserId();
                    Log.d(TAG, "onBinderRSVPUpdated: userId={}", userId);
                    meetSession.retrieveMembersRSVPStatus(binder, Arrays.asList(userId), false, new ResultCallback<Map<String, Integer>>() {
                        @Override
                        public void onSuccess(Map<String, Integer> statusMap) {
                            Log.d(TAG, "retrieveMembersRSVPStatus: {}", statusMap);
                            Integer rsvpStatus = statusMap.get(userId);
                            if (rsvpStatus != null) { // the user exist in the binder
                                checkRSVPStatus(rsvpStatus);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorMessage) {
                            Log.e(TAG, "retrieveMembersRSVPStatus: errorCode={}, message={}", errorCode, errorMessage);
                        }
                    });
                }
            }

            @Override
            public void onCollaboratorsRemoved(List<BoardCollaborator> removedMembers) {
                // Declines are acted on only by the host, while still ringing and before a second
                // user has joined. After that, member removals are ignored.
                if (!LiveMeetManager.getInstance().isHost() || getJoinedUserCount() >= 2 || !isRinging()) {
                    return;
                }

                handleUserDeclined();
            }

            @Override
            public void onCollaboratorsUpdated(List<BoardCollaborator> updatedMembers) {
                if (!LiveMeetManager.getInstance().isHost() || getJoinedUserCount() >= 2 || !isRinging()) {
                    return;
                }

                // Only the first collaborator who is not the current user is examined. The loop
                // breaks after that one whether or not it declined.
                for (BoardCollaborator collaborator : updatedMembers) {
                    if (collaborator.isMyself2()) {
                        continue;
                    }
                    // 20: declined
                    if (collaborator.getAosm() == 20) {
                        Log.d(TAG, "Peer AOSM updated to DECLINED");
                        handleUserDeclined();
                    }
                    break;
                }
            }
        }, null);
        meetSession.load(binder, null);

        // The host rings until onRingTimeout fires. A guest starts in CONNECTING and waits for a
        // roster update or checkPeerJoined to reach CONNECTED.
        if (LiveMeetManager.getInstance().isHost()) {
            startRingTimer();
        } else {
            callState = CallState.CONNECTING;
        }
    }

    /**
     * Skips participants without a session and the current user, then looks only at the first
     * remaining one. If that participant is in the VoIP channel or a telephony session, the state
     * becomes CONNECTED and is reported. Otherwise the loop breaks without changing the state, so
     * at most one peer is ever checked.
     */
    private void checkPeerJoined() {
        Connection connection = this.connection;
        if (connection == null) {
            Log.w(TAG, "checkPeerJoined: no meet session");
            return;
        }

        List<Participant> rosters = connection.getParticipants();
        if (rosters == null) {
            return;
        }

        for (Participant roster : rosters) {
            // Every participant from the connection must be a MeetUser for this cast.
            SessionParticipant session = ((MeetUser) roster).getSession();
            if (session == null || session.isMyself2()) {
                continue;
            }

            boolean isVoipJoined = session.isInVoipChannel();
            boolean isTelJoined = session.isInTelephonySession();
            Log.i(TAG, "checkPeerJoined: isVoipJoined={}, isTelJoined={}", isVoipJoined, isTelJoined);
            if (!isVoipJoined && !isTelJoined) {
                break;
            }
            // user already joined
            callState = CallState.CONNECTED;
            if (boardCallback != null) {
                boardCallback.onCallStateChanged(callState);
            }
            return;
        }
    }

    /**
     * Any status other than 20 leaves the call state unchanged.
     */
    private void checkRSVPStatus(int rsvpStatus) {
        Log.d(TAG, "checkRSVPStatus: rsvpStatus={}", rsvpStatus);
        // 20: declined
        if (rsvpStatus == 20) {
            handleUserDeclined();
        }
    }

    /**
     * Sets DECLINED and reports it. If the host has files to save and uploads are allowed, it
     * posts a sticky Tally carrying 5001 and leaves the session open. Otherwise it hangs up and
     * ends the session itself.
     */
    private void handleUserDeclined() {
        Log.d(TAG, "handleUserDeclined: ");
        callState = CallState.DECLINED;
        if (boardCallback != null) {
            boardCallback.onCallStateChanged(callState);
        }

        Log.i(TAG, "onBinderMembersDeleted: declined by peer");
        if (LiveMeetManager.getInstance().isHost() && LiveMeetManager.getInstance().hasFilesToSave() &&
                MeetRoleChecker.isUploadAllowed()) {
            Tally tally = Tally.createWithValue(5001);
            EventBus.getDefault().postSticky(tally);
        } else {
            // Calls the base hangUp directly, because this class's override would overwrite
            // DECLINED with CANCELED when the host has fewer than two joined users.
            super.hangUp(null);
            // the declined call ends here: no meet-end event (257) follows the hang-up to end it
            super.onSessionEnded();
        }
    }

    /**
     * Does nothing once two users have joined or ringing has stopped, so a peer who answers just
     * before the timer fires keeps its state. Otherwise it sets NO_ANSWER and reports it, then
     * either posts the same sticky Tally as a decline or hangs up.
     */
    private void handleTimeout() {
        if (getJoinedUserCount() >= 2 || !isRinging()) {
            return;
        }

        Log.i(TAG, "onTimeOut: no answer");
        callState = CallState.NO_ANSWER;
        if (boardCallback != null) {
            boardCallback.onCallStateChanged(callState);
        }

        if (LiveMeetManager.getInstance().isHost() && LiveMeetManager.getInstance().hasFilesToSave() &&
                MeetRoleChecker.isUploadAllowed()) {
            Tally tally = Tally.createWithValue(5001);
            EventBus.getDefault().postSticky(tally);
        } else {
            // Uses the base hangUp for the same reason as a decline: the override would replace
            // NO_ANSWER with CANCELED.
            super.hangUp(null);
        }
    }

    /**
     * Adds the peer to the binder by the first address available: user id, then email, then unique
     * id. A unique id goes into myUniqueId when the peer's org equals the current user's group.
     * Otherwise it goes into an invitee map with org_id and unique_ids keys. Whether the binder
     * invite succeeds or fails, the meet invitation follows, and only its outcome reaches
     * callback.
     */
    private void sendBinderInvitation(ChatFileContract peer, BooleanCallback<Void> callback) {
        Log.d(TAG, "sendBinderInvitation: peer={}", peer);
        if (peer == null) {
            Log.w(TAG, "sendBinderInvitation: no peer info");
            if (callback != null) {
                callback.onError(2, "invalid peer");
            }
            return;
        }

        User user = ((UserModel) peer).getUser();

        String org_id;
        List<String> unique_ids;
        List<String> ids = null;
        List<String> emails = null;
        List<Map<String, Object>> invitees = new ArrayList<>();
        final List<String> myUniqueId = new ArrayList<>();
        // Example: a peer with an empty user id but an email is invited by email alone; ids stays
        // null and both unique-id collections stay empty.
        if (!TextUtils.isEmpty(user.getUserId())) {
            ids = new ArrayList<>();
            ids.add(user.getUserId());
        } else if (!TextUtils.isEmpty(user.getEmail())) {
            emails = new ArrayList<>();
            emails.add(user.getEmail());
        } else {
            if (Objects.equals(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserGroupId(), peer.getOrgId())) {
                myUniqueId.add(peer.getUniqueId());
            } else {
                org_id = peer.getOrgId();
                unique_ids = new ArrayList<>();
                unique_ids.add(peer.getUniqueId());

                Map<String, Object> member = new HashMap<>();
                member.put("org_id", org_id);
                member.put("unique_ids", unique_ids);
                invitees.add(member);
            }
        }
        meetSession.inviteMembers(emails, ids, myUniqueId, null, invitees, 200,
                null, true, false, true, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "sendBinderInvitation: onCompleted");
                        // Refetches members after the invite. If the current peer still has no
                        // user id, the first other collaborator replaces it and the UI is told
                        // through onPeerUpdated. Fetch errors are ignored.
                        meetSession.fetchMembers(new ResultCallback<List<BoardCollaborator>>() {
                            @Override
                            public void onSuccess(List<BoardCollaborator> collaborators) {
                                // peer may be updated if invited without a user id
                                User user = ((UserModel) MeetCallSession.this.peer).getUser();
                                if (collaborators != null && TextUtils.isEmpty(user.getUserId())) {
                                    for (BoardCollaborator collaborator : collaborators) {
                                        if (collaborator.isMyself2()) {
                                            continue;
                                        }

                                        MeetCallSession.this.peer = new UserModel(collaborator);
                                        // update UI
                                        if (boardCallback != null) {
                                            boardCallback.onPeerUpdated();
                                        }
                                        break;
                                    }
                                }
                            }

                            @Override
                            public void onError2(int errorCode, String errorMessage) {

                            }
                        });
                        // Runs as soon as the fetch is started, without waiting for it, and uses
                        // the peer passed in rather than any replacement.
                        sendMeetInvitation(peer, callback);
                    }

                    @Override
                    public void onError2(int errorCode, String errorMessage) {
                        Log.e(TAG, "sendBinderInvitation: errorCode={}, message={}", errorCode, errorMessage);
                        sendMeetInvitation(peer, callback);
                    }
                });
    }

    /**
     * Invites the peer into the live meet using the same address choice as the binder invite. The
     * difference is that a cross-org unique id goes into a map from org id to a one-element id
     * list. Meet failure passes the error's code and message to callback; completion passes null.
     */
    private void sendMeetInvitation(ChatFileContract peer, BooleanCallback<Void> callback) {
        Log.d(TAG, "sendMeetInvitation: peer={}", peer);
        if (peer == null) {
            Log.w(TAG, "sendMeetInvitation: no peer info");
            if (callback != null) {
                callback.onError(2, "invalid peer");
            }
            return;
        }

        User user = ((UserModel) peer).getUser();

        List<String> ids = null;
        List<String> emails = null;
        Map<String, List<String>> uniqueIds = new HashMap<>();
        final List<String> myUniqueId = new ArrayList<>();
        if (!TextUtils.isEmpty(user.getUserId())) {
            ids = new ArrayList<>();
            ids.add(user.getUserId());
        } else if (!TextUtils.isEmpty(user.getEmail())) {
            emails = new ArrayList<>();
            emails.add(user.getEmail());
        } else {
            if (Objects.equals(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserGroupId(), peer.getOrgId())) {
                myUniqueId.add(peer.getUniqueId());
            } else {
                List<String> uids = new ArrayList<>();
                uids.add(peer.getUniqueId());
                uniqueIds.put(peer.getOrgId(), uids);
            }
        }
        ChatSearchRequest request = new ChatSearchRequest();
        request.setEmails(emails);
        request.setUserIds(ids);
        request.setUniqueIds(myUniqueId);
        request.setCrossOrgUniqueIds(uniqueIds);
        LiveMeetManager.getInstance().inviteToMeetFrom(request, null,
                new MeetCallback<Void>() {
                    @Override
                    public void onFailed(MeetError error) {
                        Log.e(TAG, "sendMeetInvitation: error={}", error);
                        if (callback != null) {
                            callback.onError(error.getCode(), error.getMessage());
                        }
                    }

                    @Override
                    public void onCompleted(Void aVoid) {
                        Log.i(TAG, "sendMeetInvitation: completed");
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                });
    }

    /**
     * Only the host sends invitations, and only when the binder exists and has a scheduled start
     * time of 0. Every other case reports success at once without sending anything.
     */
    @Override
    public void invite(BooleanCallback<Void> callback) {
        if (LiveMeetManager.getInstance().isHost()) {
            // send a binder invitation only when the binder has no scheduled start time
            if (binder != null && binder.getScheduledStartTime() == 0) {
                sendBinderInvitation(peer, callback);
            } else {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        } else {
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }

    /**
     * DTMF is not offered by this session; every call throws.
     */
    @Override
    public void sendDtmf(final char msgUUID) {
        throw new UnsupportedOperationException("Not support for Acme Voice");
    }

    @Override
    public CallState getState() {
        return callState;
    }

    @Override
    public FeedContract getSession() {
        return host;
    }

    @Override
    public ChatFileContract getPeer() {
        ChatFileContract peer = super.getPeer();
        return peer == null ? MeetCallSession.this.peer : peer;
    }

    /**
     * A host hanging up before a second user has joined is first reported as CANCELED. In every
     * case the base hangUp then runs.
     */
    @Override
    public void hangUp(final BooleanCallback<String> callback) {
        if (LiveMeetManager.getInstance().isHost() && getJoinedUserCount() < 2) {
            callState = CallState.CANCELED;
            if (boardCallback != null) {
                boardCallback.onCallStateChanged(callState);
            }
        }

        super.hangUp(callback);
    }

    /**
     * After the base handling, clears the binder's call flag so the binder is treated as a meet.
     */
    @Override
    public void onInvited() {
        super.onInvited();
        switchToMeet();
    }

    /**
     * Codes handled: 1025 may move to CONNECTING or switch to a meet, 1026 may move CONNECTING to
     * CONNECTED, and 1027 hands off to onPeerLeft. Every other code is ignored.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onSubscribeEvent(MeetEventBus.UserEvent event) {
        switch (event.getCode()) {
            // user roster entered
            case 1025: {
                int userCount = getJoinedUserCount();
                Log.d(TAG, "Callback_onUserRosterEnter: joinedUserCount={}, roster={}",
                        userCount, event.user);
                // Example: the caller alone, plus another user entering as JOINED, gives userCount
                // 2 and CONNECTING. A third joined user gives 3, which takes the switch below
                // instead.
                if (boardCallback != null && !event.user.isMyself2()
                        && event.user.getInviteResponse() == SessionParticipant.InviteResponse.JOINED) {
                    /*
                     * The peer joined the meeting.
                     * Update the call state
                     */
                    if (userCount == 2 && !TextUtils.equals(event.user.getUserId(),
                            MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) {
                        callState = CallState.CONNECTING;
                        boardCallback.onCallStateChanged(callState);
                    }
                }

                boolean isInvited = (!event.user.isMyself2()
                        && event.user.getInviteResponse() == SessionParticipant.InviteResponse.WAIT_FOR_RESPONSE);
                // Also switches when a pending invitee pushes the roster above two. For example,
                // two joined users plus one awaiting a response gives a roster count of 3.
                if (userCount > 2 || (isInvited && getRosterCount() > 2)) {
                    // more than two participants, switch to meet
                    switchToMeet();
                    onSwitchedToMeet();
                }
            }
            break;

            // user roster updated
            case 1026: {
                SessionParticipant userRoster = event.user;
                boolean isVoipJoined = userRoster.isInVoipChannel();
                boolean isTelJoined = userRoster.isInTelephonySession();
                // Only a CONNECTING session advances. Another user now in VoIP or telephony moves
                // it to CONNECTED, and any other state is left alone.
                if (boardCallback != null && !userRoster.isMyself2() &&
                        callState == CallState.CONNECTING && (isVoipJoined || isTelJoined) &&
                        !TextUtils.equals(userRoster.getUserId(),
                                MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) {
                    Log.d(TAG, "Callback_onUserRosterUpdated: isVoipJoined={}, isTelJoined={}, mCallState={}, roster={}",
                            isVoipJoined, isTelJoined, callState, userRoster);
                    // remote user joined
                    callState = CallState.CONNECTED;
                    boardCallback.onCallStateChanged(callState);
                }
            }
            break;

            // user roster left
            case 1027:
                onPeerLeft();
                break;

            default:
                break;
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onSubscribeEvent(MeetEventBus.AudioEvent event) {
        // Forwards audio events unchanged to the base class's onAudioEvent.
        onAudioEvent(event);
    }

    /**
     * Cleans up the flow once and nulls it, so repeated calls from release, onSwitchedToMeet and
     * switchToMeet are harmless.
     */
    private void releaseMeetSession() {
        if (meetSession != null) {
            meetSession.cleanup();
            meetSession = null;
        }
    }

    /**
     * Clears the state and drops the flow after the base release. The subscribed flag keeps a
     * second release from unregistering twice.
     */
    @Override
    protected void release() {
        super.release();

        callState = null;

        releaseMeetSession();

        if (subscribed) {
            MeetEventBus.unregister(this);
            subscribed = false;
        }
    }

    @Override
    protected void onSwitchedToMeet() {
        super.onSwitchedToMeet();

        // Once the session has switched to a meet, the call flow is no longer needed here.
        releaseMeetSession();
    }

    private void switchToMeet() {
        if (meetSession == null) {
            return;
        }

        // clear the call flag on the binder
        Map<String, String> props = new HashMap<>();
        // The flow is released only when this update succeeds. On error it stays loaded, and a
        // later switch can retry.
        props.put("API_MXCallFlag", Boolean.FALSE.toString());

        meetSession.updateProperties(props, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "switchToMeet: completed");
                releaseMeetSession();
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "switchToMeet: errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    @Override
    protected void onRingTimeout() {
        // Defers handleTimeout to the handler's thread instead of running it on the thread that
        // reported the timeout.
        handler.post(this::handleTimeout);
    }

    @Override
    public void onSessionEnded() {
        Log.i(TAG, "onSessionEnded: mCallState={}", callState);
        // An unset, CONNECTED or CONNECTING state becomes ENDED, while DECLINED, NO_ANSWER and
        // CANCELED are kept for the final report.
        if (callState == null || callState == CallState.CONNECTED || callState == CallState.CONNECTING) {
            callState = CallState.ENDED;
        }

        if (boardCallback != null) {
            // NO_ANSWER is not reported again, since handleTimeout already reported it.
            // onCallEnded still runs when a callback is set, and release always follows.
            if (callState != CallState.NO_ANSWER) {
                boardCallback.onCallStateChanged(callState);
            }
            boardCallback.onCallEnded(this);
        }

        release();
    }

    @Override
    public void onConnectionStateChanged(Connection.ConnectionState connState) {
        super.onConnectionStateChanged(connState);

        // A reconnect re-checks the roster, so a peer who joined while the connection was down
        // moves the call to CONNECTED.
        if (connState == Connection.ConnectionState.RECONNECTED) {
            checkPeerJoined();
        }
    }
}
