/*
 * Represents a one-to-one call inside the meet framework and decides when it turns into a full
 * meet. The constructor opens a BoardCreator on the current meet's file session and, for the host,
 * starts the ring timer. MeetEventBus events then drive the flow: user events may trigger
 * escalation, peer departures record the end, and ring timeouts are posted to this object's
 * Handler. Escalation sends a tag update, invites the peer when hosting and releases meetSession,
 * after which invitations and tag updates do nothing. Call-log writes go through static helpers
 * that rebuild a CallLog from the Call and hand it to the settings interactor.
 */
package app.call3;

import call.Call;
import calls.CallLogs;
import callstate.CallState;

import org.greenrobot.eventbus.Subscribe;

import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model2.CallLog;
import app.model2.SessionParticipant;
import app.model2.UserBinder;

import app.interactor.BoardCreator;
import app.interactor.BoardFlowApi;
import app.interactor.ChatLifecycle;
import app.interactor.ResultCallback;
import app.interactor.UserBindersInteractorImpl;
import app.interactor.MyProfileInteractorImpl;

import app.request.ChatSearchRequest;

import app.callback.BooleanCallback;

import app.user.ChatFileContract;

import app.core.InteractorFactory;
import app.core.UserModel;

import app.session.Connection;
import feed.FeedContract;

import calls.CallListener;
import app.call.CallSession;

/**
 * Wraps a one-to-one Call as a CallSession. The constructor subscribes to MeetEvent and release()
 * unsubscribes. meetSession stays open only until the first release, and after that every method
 * that needs it does nothing.
 */
public class PeerCall extends CallSession {
    private static final String TAG;
    /**
     * Receives the ended and reconnection callbacks; set by setObserver and cleared in release(),
     * after which those callbacks are dropped.
     */
    private CallListener.CallObserver listener;
    /**
     * Assigned only in the constructor, yet every reader checks for null and treats a null call as
     * nothing to do.
     */
    private Call call;
    private BoardCreator meetSession;
    private final CallLog callLog;
    private boolean registered;
    /**
     * Handler() with no arguments binds to the Looper of the constructing thread, so timeout work
     * runs there; constructing on a thread without a Looper throws.
     */
    private Handler handler = new Handler();

    static {
        TAG = "d";
    }

    public PeerCall(Call call, Connection conn) {
        super(conn);
        this.call = call;
        this.callLog = CallLogs.toCallLog(call);
        // registered pairs with this registration so that release() unregisters exactly once, even
        // if release runs twice.
        MeetEventBus.register(this);
        this.registered = true;
        this.meetSession = new BoardCreator();
        // init gets no flow listener; in this class the session is used only for the tag update,
        // invitations and release.
        this.meetSession.init((BoardFlowApi.FlowChangeListener) null, null);
        this.meetSession.load(LiveMeetManager.getInstance().getFileSessionId(), null);
        if (LiveMeetManager.getInstance().isHost()) {
            startRingTimer();
        }
    }

    /**
     * Finds the private chat between the current user and peer, optionally creating it, and
     * reports through callback, which may be null. The search criterion depends on which peer
     * identifier is present, checked in order: user id, then org-scoped unique id, then email.
     */
    public static void checkPrivateChatExisting(final ChatFileContract peer, final boolean createIfMissing,
                                                 final ResultCallback<UserBinder> callback) {
        // A null peer fails at once with code 404 and no request is made.
        if (peer == null) {
            Log.w(TAG, "checkPrivateChatExisting(), <peer> cannot be empty!");
            if (callback != null) {
                callback.onError2(404, "invalid peer user");
            }
            return;
        }

        final ChatLifecycle lifecycle = new UserBindersInteractorImpl();
        final String selfId = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
        final ChatSearchRequest request = new ChatSearchRequest();

        List<String> userIds = new ArrayList<>();
        // An empty own id is left out, so the list then holds only the peer.
        if (!TextUtils.isEmpty(selfId)) {
            userIds.add(selfId);
        }

        // Criteria are set only for a UserModel peer.
        if (peer instanceof UserModel) {
            String peerUserId = ((UserModel) peer).getUser().getUserId();
            if (!TextUtils.isEmpty(peerUserId)) {
                userIds.add(peerUserId);
                // Example: own id a and peer id b give userIds [a, b]; the list is attached only
                // on this branch, so the other branches do not send the own id.
                request.setUserIds(userIds);
            } else if (!TextUtils.isEmpty(peer.getUniqueId())) {
                Map<String, List<String>> orgIds = new HashMap<>();
                List<String> ids = new ArrayList<>();
                ids.add(peer.getUniqueId());
                // Maps the peer's org id to a one-element list holding its unique id.
                orgIds.put(peer.getOrgId(), ids);
                Log.i(TAG, "checkPrivateChatExisting: orgIds={}", orgIds);
                request.setCrossOrgUniqueIds(orgIds);

            } else if (!TextUtils.isEmpty(peer.getEmail())) {
                List<String> emails = new ArrayList<>();
                emails.add(peer.getEmail());
                request.setEmails(emails);
            }
        }

        lifecycle.retrieveConversations(request, new ResultCallback<List<UserBinder>>() {
            @Override
            public void onSuccess(List<UserBinder> userBinders) {
                if ((userBinders != null) && !userBinders.isEmpty()) {
                    // When several chats match, only the first is returned.
                    UserBinder chat = userBinders.get(0);
                    if (callback != null) {
                        callback.onSuccess(chat);
                    }

                } else {
                    if (createIfMissing) {
                        // The same search request is reused to start the chat.
                        lifecycle.startConversation(request, false, new ResultCallback<UserBinder>() {
                            @Override
                            public void onSuccess(UserBinder chat) {
                                if (callback != null) {
                                    callback.onSuccess(chat);
                                }
                            }

                            @Override
                            public void onError2(int errorCode, String message) {
                                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, message);
                                if (callback != null) {
                                    // A failed creation is reported as success with null, the same
                                    // result as no chat found with createIfMissing false.
                                    callback.onSuccess(null);
                                }
                            }
                        });

                    } else {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, message);
                if (callback != null) {
                    // Only a failed search reaches the caller's onError2, with the original code
                    // and message.
                    callback.onError2(errorCode, message);
                }
            }
        });
    }

    /**
     * Requires a call, a non-empty peer user id and an unreleased meetSession; otherwise nothing
     * is sent. The outcome is only logged, so callers never learn whether the invitation went out.
     */
    private void invitePeerToMeet() {
        Log.i(TAG, "invitePeerToMeet");
        if (this.call != null) {
            final String peerUserId = this.call.getPeerUserId();
            Log.i(TAG, "invitePeerToMeet: peerUserId={}", peerUserId);
            if (!TextUtils.isEmpty(peerUserId) && (this.meetSession != null)) {
                meetSession.inviteMembers(null,
                        Arrays.asList(peerUserId),
                        null,
                        null,
                        null,
                        200,
                        null,
                        false,
                        false,
                        true,
                        new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                Log.d(TAG, "invitePeerToMeet: onCompleted");
                            }

                            @Override
                            public void onError2(int errorCode, String message) {
                                Log.e(TAG, "invitePeerToMeet: errorCode={}, message={}", errorCode, message);
                            }
                        });
            }
        }
    }

    /**
     * Maps the state at timeout to a final log status: RINGING becomes NO_ANSWER, INITIALIZED
     * becomes FAILED, and any other state is only logged. It writes the log with no callback.
     */
    private void endTimedOutCall() {
        if ((this.connection != null) && (this.call != null)) {
            Log.w(TAG, "startTimer: timeout, the call will be auto ended");

            final CallState state = this.call.getState();

            if (state == CallState.RINGING) {
                updateCallLogStatus(this.call, CallState.NO_ANSWER, null);

            } else if (state == CallState.INITIALIZED) {
                updateCallLogStatus(this.call, CallState.FAILED, null);

            } else {
                Log.w(TAG, "startTimer: {} is ignoring", state);
            }
        }
    }

    /**
     * Sets the API_MXCallFlag tag to the string "false" and releases the session only when the
     * update succeeds; on failure the session stays open. With meetSession already null this does
     * nothing.
     */
    private void switchToMeet() {
        if (this.meetSession != null) {
            Map<String, String> params = new HashMap<>();
            params.put("API_MXCallFlag", Boolean.FALSE.toString());
            this.meetSession.updateTags(params, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "switchToMeet: completed");
                    releaseMeetSession();
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "switchToMeet: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Asks LiveMeetManager to turn the call into a meet; only on success are tags updated, the
     * peer invited when hosting and the session released. A failure is only logged.
     */
    private void switchCall() {
        Log.i(TAG, "switchCall: switching");

        LiveMeetManager.getInstance().switchToMeet(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                Log.i(TAG, "switchCallToMeet: completed");
                switchToMeet();

                if (LiveMeetManager.getInstance().isHost()) {
                    // Must run before the releaseMeetSession call below, since it reads
                    // meetSession and is skipped once the field is null.
                    invitePeerToMeet();
                }

                // Whichever of this release and the one in switchToMeet's success callback runs
                // second finds the field null and does nothing.
                releaseMeetSession();
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "switchCallToMeet: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Nulling the field after release makes repeated calls, and every method that checks
     * meetSession, no-ops.
     */
    private void releaseMeetSession() {
        if (this.meetSession != null) {
            this.meetSession.release();
            this.meetSession = null;
        }
    }

    /**
     * Builds a fresh CallLog from call instead of using an instance's callLog, so it needs no
     * PeerCall; refMeetId and refMeetTitle are passed along with the status.
     */
    public static void updateCallLogDetails(final Call call,
                                            final CallState newStatus,
                                            final String refMeetId,
                                            final String refMeetTitle,
                                            final ResultCallback<Void> callback) {
        Log.i(TAG, "updateCallLog: newStatus={}", newStatus);
        final CallLog callLog = (call != null) ? CallLogs.toCallLog(call) : null;
        // A null call, a call yielding no CallLog, or a null status only logs; callback is then
        // never invoked.
        if ((callLog != null) && (newStatus != null)) {
            InteractorFactory.getInstance().getSettingsInteractor()
                    .updateCallLogDetails(callLog, newStatus.getLogStatus(), refMeetId, refMeetTitle, callback);
        } else {
            Log.i(TAG, "updateCallLog: call log does not exist!");
        }
    }

    /**
     * Same checks as updateCallLogDetails but writes only the status; every status change in this
     * class goes through here with a null callback.
     */
    public static void updateCallLogStatus(final Call call,
                                           final CallState newStatus,
                                           final ResultCallback<Void> callback) {
        Log.i(TAG, "updateCallLog: newStatus={}", newStatus);
        final CallLog callLog = (call != null) ? CallLogs.toCallLog(call) : null;
        if ((callLog != null) && (newStatus != null)) {
            InteractorFactory.getInstance().getSettingsInteractor().updateCallLog(callLog, newStatus.getLogStatus(), callback);

        } else {
            Log.i(TAG, "updateCallLog: call log does not exist!");
        }
    }

    public Call getCall() {
        return this.call;
    }

    @Override
    public void setObserver(CallListener.CallObserver listener) {
        this.listener = listener;
    }

    @Override
    public void invite(BooleanCallback<Void> listener) {
    }

    @Override
    public void sendDtmf(char code) {
        Log.i(TAG, "sendDtmfCode: code={}", Character.valueOf(code));
        // The tone goes to the live meet, not through the Call object.
        LiveMeetManager.getInstance().sendDtmfCode(code);
    }

    @Override
    public CallState getState() {
        // Null when no call is held, so callers comparing states must handle null.
        return (this.call != null) ? this.call.getState() : null;
    }

    @Override
    public FeedContract getSession() {
        return (this.connection != null) ? this.connection.getSession() : null;
    }

    @Override
    public ChatFileContract getPeer() {
        // Falls back to the superclass peer when no call is held.
        return (this.call != null) ? this.call.getPeer() : super.getPeer();
    }

    @Override
    protected boolean onPeerLeft() {
        // ENDED is recorded only if the superclass reports the departure and the call was
        // CONNECTED; a peer leaving while ringing writes no log here. The superclass result is
        // returned unchanged.
        boolean result = super.onPeerLeft();
        if (result && (this.call != null)) {
            final CallState state = this.call.getState();
            Log.i(TAG, "onRosterLeft: old state={}", state);

            if (state == CallState.CONNECTED) {
                updateCallLogStatus(this.call, CallState.ENDED, null);
            }
        }

        return result;
    }

    @Override
    public void onSessionEnded() {
        Log.i(TAG, "onSessionEnded");

        // The listener must be notified before release(), which clears it.
        if (this.listener != null) {
            this.listener.onCallEnded(null);
        }

        release();
    }

    @Override
    protected void release() {
        // Superclass cleanup runs first; the observer is then dropped so later events cannot reach
        // it.
        super.release();
        this.listener = null;
        releaseMeetSession();
        if (this.registered) {
            MeetEventBus.unregister(this);
            this.registered = false;
        }
    }

    @Subscribe
    public void onAudioEvent(MeetEventBus.ChatMessageEvent event) {
        // Code 1794 calls resetVideoPolicy(true), 1795 calls resetVideoPolicy(false); every other
        // code is ignored.
        switch (event.getCode()) {
            case 1794:
                LiveMeetManager.getInstance().resetVideoPolicy(true);
                break;
            case 1795:
                LiveMeetManager.getInstance().resetVideoPolicy(false);
                break;
        }

    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.AudioEvent event) {
        // Passing the event to onAudioEvent, which takes a ChatMessageEvent, means audio events
        // follow exactly the same code handling.
        onAudioEvent(event);
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.RecordingEvent event) {
        int code = event.getCode();
        // Recording events are only logged.
        Log.d(TAG, "onSubscribeEvent: id = {}", code);
    }

    /**
     * Code 1025 escalates to a meet in two cases: the roster already holds more than two, or
     * another user is still waiting to answer an invite and the total participant count exceeds
     * two. The user's own event never counts as waiting. Code 1027 goes through onPeerLeft().
     * Other codes are ignored.
     */
    @Subscribe
    public void onSubscribeEvent(MeetEventBus.UserEvent event) {
        switch (event.getCode()) {
            case 1025:
                // Example: a joined count of 3 escalates regardless of invite state; a joined
                // count of 2 with the event's user waiting and a roster of 3 also escalates; the
                // same counts with an answered invite do not.
                final int users = getJoinedUserCount();
                boolean paused = false;
                if (!event.user.isMyself2()) {
                    paused = event.user.getInviteResponse() ==
                            SessionParticipant.InviteResponse.WAIT_FOR_RESPONSE;
                }

                if ((users > 2) || (paused && (getRosterCount() > 2))) {
                    // The tag update is issued before onSwitchedToMeet releases meetSession,
                    // because it is skipped once the session is null.
                    switchToMeet();
                    onSwitchedToMeet();
                }
                break;
            case 1027:
                onPeerLeft();
                break;
        }
    }

    @Override
    protected void onSwitchedToMeet() {
        super.onSwitchedToMeet();
        if (LiveMeetManager.getInstance().isHost()) {
            invitePeerToMeet();
        }
        releaseMeetSession();
    }

    @Override
    public void onInvited() {
        super.onInvited();
        // Being invited turns the one-to-one call into a meet through switchCall.
        switchCall();
    }

    @Override
    public void onConnectionStateChanged(Connection.ConnectionState newState) {
        super.onConnectionStateChanged(newState);
        // Only the reconnection outcomes reach the observer; RECONNECT_TIMEOUT and
        // RECONNECT_FAILED are reported the same way, and any other state gets only the superclass
        // handling.
        switch (newState) {
            case RECONNECTING:
                if (listener != null) {
                    listener.onReconnecting(this);
                }
                break;
            case RECONNECT_TIMEOUT:
            case RECONNECT_FAILED:
                if (listener != null) {
                    listener.onReconnectFailed(this);
                }
                break;
            case RECONNECTED:
                if (listener != null) {
                    listener.onReconnected(this);
                }
                break;
        }
    }

    @Override
    protected void onRingTimeout() {
        // Posted rather than run inline so the log update runs on the handler's thread, whichever
        // thread raised the timeout.
        handler.post(() -> endTimedOutCall());
    }

    /**
     * With a null call this returns without touching callback. The host path updates the log and
     * then hangs up through super.hangUp, like the non-host path.
     */
    @Override
    public void hangUp(BooleanCallback<String> boolean2Callback) {
        Log.i(TAG, "hangup() called with listener = {}", boolean2Callback);
        if (call == null) {
            Log.w(TAG, "hangup: invalid call");
            return;
        }
        this.hangupRequested = true;
        final CallState state = call.getState();
        Log.i(TAG, "hangup: old state={}", state);

        // Host mapping: CONNECTED becomes ENDED; INITIALIZED, RINGING or CONNECTING become
        // CANCELED; any other state writes no log. Example: hanging up while RINGING logs
        // CANCELED.
        if (LiveMeetManager.getInstance().isHost()) {
            if (state == CallState.CONNECTED) {
                updateCallLogStatus(this.call, CallState.ENDED, null);
            }
            if ((state == CallState.INITIALIZED) ||
                    (state == CallState.RINGING) ||
                    (state == CallState.CONNECTING)) {
                updateCallLogStatus(this.call, CallState.CANCELED, null);
            }
            super.hangUp(boolean2Callback);
        } else {
            // A non-host writes ENDED only for a connected call when shouldEndCall() agrees, and
            // never writes CANCELED.
            if ((state == CallState.CONNECTED) && shouldEndCall()) {
                updateCallLogStatus(this.call, CallState.ENDED, null);
            }
            super.hangUp(boolean2Callback);
        }
    }
}
