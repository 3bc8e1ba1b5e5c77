/*
 * Coordinates one-to-one calls on top of the live meeting layer. joinCall starts a new audio
 * meeting when the call has no meet session key; otherwise it records the call log as connecting
 * and joins the existing meeting. Both paths end in makeCallSession, which queries the meeting's
 * binder and stores a PeerCall in the single shared callSession field before handing it to the
 * caller's callback. At each asynchronous step, tryCancelCall checks whether that callback was
 * flagged as canceled and, if so, leaves the meeting instead of continuing. The contact helpers
 * delegate to BaseInteractor and wrap their results in UserModel, and the class is a lazily
 * created singleton reached through getInstance.
 */
package app.call2;

import call.Call;
import callstate.CallState;

import app.interactor.AppContext;

import meet.session.MeetParams;

import contacts.BaseInteractor;

import app.res.R;

import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

import app.model2.BasicResource;
import app.model2.CallLog;
import app.model2.User;
import app.model2.UserBinder;

import app.interactor.ResultCallback;
import app.interactor.MyProfileInteractorImpl;

import app.core.InteractorFactory;
import app.core.UserModel;

import app.meet3.MeetSession;

import app.call3.PeerCall;

import app.session.Connection;

import calls.CallListener;

import app.callback.BooleanCallback;

import app.user.ChatFileContract;

public class CallManager {
    private static final String TAG = "a";
    private PeerCall callSession;
    private Map<String, Call> activeCalls = new HashMap<>();
    private Map<String, Call> pendingCalls = new HashMap<>();
    /**
     * Keyed by the callback's hashCode, so two distinct callbacks with equal hash codes share one
     * cancel flag.
     */
    private SparseBooleanArray canceledCallbacks = new SparseBooleanArray();
    /**
     * Cleared by ensureCallSessionNull when it refers to the same call as a session being
     * discarded.
     */
    private Call lastIncomingCall;

    /**
     * Returns true when a new session may be created, either because there is none or because the
     * existing one has no audio-enabled connection, in which case it is dropped. Returns false
     * only while the current session's connection reports audio enabled.
     */
    private boolean ensureCallSessionNull() {
        if (callSession == null) {
            return true;
        }

        Connection conn = callSession.getConnection();
        // All three links must be non-null for the session to count as in progress, so a missing
        // connection or session is treated as a finished call.
        if (conn != null && conn.getSession() != null && conn.getSession().isAudioEnabled()) {
            Log.w(TAG, "ensureCallSessionNull: a session is in-progress");
            return false;
        }

        Log.i(TAG, "ensureCallSessionNull: the last call session is invalid");
        // equals is called on lastIncomingCall, so a null callSession.getCall() simply compares
        // unequal and leaves the field alone.
        if (lastIncomingCall != null && lastIncomingCall.equals(callSession.getCall())) {
            Log.i(TAG, "ensureCallSessionNull: reset last incoming call");
            lastIncomingCall = null;
        }

        callSession = null;
        return true;
    }

    public static CallManager getInstance() {
        // INSTANCE is created when InstanceHolder is first loaded, on the first getInstance call,
        // and class initialization guarantees that happens once.
        return InstanceHolder.INSTANCE;
    }

    private CallManager() {
    }

    /**
     * Add a contact with UserId to contact list
     *
     * @param userId
     * @param apiCallback
     */
    public void addContactWithUserId(String userId, final BooleanCallback<ChatFileContract> apiCallback) {
        // A null or empty id returns without invoking apiCallback, so a caller waiting on it gets
        // no answer.
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        BaseInteractor.getInstance().addContact(userId, new ResultCallback<BasicResource>() {
            @Override
            public void onSuccess(BasicResource contact) {
                Log.i(TAG, "addContactWithUserId: completed");
                // A null contact on success also produces no callback at all.
                if (apiCallback != null && contact != null) {
                    apiCallback.onSuccess(new UserModel(contact));
                }
            }

            @Override
            public void onError2(int e, String m) {
                Log.e(TAG, "onError: errorCode={}, message={}", e, m);
                if (apiCallback != null) {
                    apiCallback.onError(e, m);
                }
            }
        });
    }

    /**
     * Get a contact with UserId from the contact list locally.
     *
     * @param userId
     * @return
     */
    public ChatFileContract getContactByUserId(String userId) {
        // Returns null when the local lookup finds nothing; otherwise each call wraps the User in
        // a new UserModel.
        User user = BaseInteractor.getInstance().getContactByUserId(userId);
        if (user != null) {
            return new UserModel(user);
        }

        return null;
    }

    /**
     * Get a contact with Email from the contact list locally.
     *
     * @param email
     * @return
     */
    public ChatFileContract getContactByEmail(String email) {
        User user = BaseInteractor.getInstance().getContactByEmail(email);
        if (user != null) {
            return new UserModel(user);
        }

        return null;
    }

    /**
     * Asynchronous: the PeerCall is built only after queryMeet returns the binder for sessionKey,
     * and it replaces whatever callSession held before.
     */
    private void makeCallSession(final Call call, String sessionKey,
            final BooleanCallback<CallListener> apiCallback) {

        InteractorFactory.getInstance().createBinderInteractor().queryMeet(sessionKey,
                new ResultCallback<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder binder) {

                        Log.i(TAG, "queryMeet: completed");

                        // Checked again here because a cancel may arrive while queryMeet is in
                        // flight; passing null skips the call log update.
                        if (tryCancelCall(apiCallback, null)) {
                            return;
                        }

                        MeetSession meetSession = new MeetSession(binder);
                        callSession = new PeerCall(call, meetSession);
                        if (apiCallback != null) {
                            apiCallback.onSuccess(callSession);
                        }
                    }

                    @Override
                    public void onError2(int e, String m) {
                        Log.i(TAG, "makeCallSession error with errorCode = {}, errorMessage = {}.", e, m);
                        if (apiCallback != null) {
                            apiCallback.onError(e, m);
                        }
                    }
                });
    }

    private void removeCanceledCallback(BooleanCallback<CallListener> apiCallback) {
        if (apiCallback != null) {
            Log.i(TAG, "removeCanceledCallback: apiCallback={}", apiCallback);
            canceledCallbacks.delete(apiCallback.hashCode());
        }
    }

    /**
     * When the callback is flagged, it may mark callLog as canceled (fire-and-forget, results only
     * logged), then leaves or ends the current meeting and clears the flag. It returns true so the
     * calling step stops its flow.
     */
    private boolean tryCancelCall(BooleanCallback<CallListener> apiCallback, CallLog callLog) {
        if (isCanceled(apiCallback)) {
            Log.i(TAG, "tryCancelCall: cancel -> {}", apiCallback);
            if (callLog != null) {
                // Update the call log to the canceled status
                Log.i(TAG, "tryCancelCall: update call status to CANCELED. calllog={}", callLog);
                InteractorFactory.getInstance().getSettingsInteractor().updateCallLog(callLog, 200, new ResultCallback<Void>() {
                    /**
                     * The callback when an operation is completed successfully with result
                     */
                    @Override
                    public void onSuccess(Void nothing) {
                        Log.i(TAG, "tryCancelCall: completed");
                    }

                    @Override
                    public void onError2(int e, String m) {
                        Log.e(TAG, "tryCancelCall: errorCode={}, message={}", e, m);
                    }
                });
            }

            // Cancel call creation
            LiveMeetManager.getInstance().leaveMeetOrEnd(null);
            // Clearing the flag keeps a reused callback from cancelling later calls as well.
            removeCanceledCallback(apiCallback);
            return true;
        }

        return false;
    }

    private boolean isCanceled(BooleanCallback<CallListener> apiCallback) {
        // SparseBooleanArray.get returns false for absent keys, so callbacks that were never
        // flagged are not canceled.
        return (apiCallback != null) && canceledCallbacks.get(apiCallback.hashCode());
    }

    /**
     * A null call returns silently without invoking apiCallback.
     */
    public void joinCall(final Call call, final BooleanCallback<CallListener> apiCallback) {
        Log.i(TAG, "joinCall() called with: call = {}, apiCallback = {}", call, apiCallback);

        if (call == null) {
            Log.w(TAG, "joinCall: <call> cannot be null!");
            return;
        }

        // Set before either branch; the start branch sets the same flags again just before
        // startMeet.
        LiveMeetManager.getInstance().updateMeetFlags(true, false);


        // Used only by the join branch; on success it passes the joined session key to
        // makeCallSession.
        final LiveMeetManager.MeetJoinListener joinListener = new LiveMeetManager.MeetJoinListener() {
            @Override
            public void onJoined(String meetSessionKey) {
                Log.i(TAG, "joinCall() success.");
                if (tryCancelCall(apiCallback, null)) {
                    return;
                }

                makeCallSession(call, meetSessionKey, apiCallback);
            }

            @Override
            public void onStateChanged(LiveMeetManager.PersonalRoomState personalRoomState) {
            }

            @Override
            public void onJoinFailed(int i, String s) {
                Log.e(TAG, "joinCall() called with: call = {}, apiCallback = {}", call, apiCallback);
                if (apiCallback != null) {
                    apiCallback.onError(i, s);
                }

            }
        };

        // An empty key means no meeting exists for this call yet, so this side starts one;
        // otherwise it joins the meeting named by the key.
        if (TextUtils.isEmpty(call.getMeetSessionKey())) {
            // Refuses to start while another audio session is live, and returns without notifying
            // apiCallback.
            if (!ensureCallSessionNull()) {
                return;
            }
            MeetParams.StartMeetParams startParams = new MeetParams.StartMeetParams();
            // The topic is formatted from a string resource with the current user's display name.
            startParams.topic = AppContext.getFormattedString(R.string.call_meet_title,
                    MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName());
            startParams.joinAudio = true;

            LiveMeetManager.getInstance().updateMeetFlags(true, false);
            LiveMeetManager.getInstance().startMeet(startParams, null, false, new LiveMeetManager.MeetStartListener() {
                @Override
                public void onStarted(String meetSessionKey) {
                    Log.i(TAG, "joinCall() success.");
                    if (tryCancelCall(apiCallback, null)) {
                        return;
                    }

                    // The log is marked connecting only after the meeting exists, because the
                    // session key and file session id are read from LiveMeetManager at that point.
                    PeerCall.updateCallLogDetails(call, CallState.CONNECTING, LiveMeetManager.getInstance().getSessionKey(),
                            LiveMeetManager.getInstance().getFileSessionId(), null);

                    makeCallSession(call, meetSessionKey, apiCallback);
                }

                @Override
                public void onStartFailed(int errCode, String errMsg) {
                    Log.i(TAG, "onMeetStartFailed: errCode={}, errMsg={}", errCode, errMsg);
                    if (apiCallback != null) {
                        apiCallback.onError(errCode, errMsg);
                    }
                }
            });

        } else {
            // Update the call log state
            LiveMeetManager.VoipListener voipListener = new LiveMeetManager.VoipListener() {
                @Override
                public void onVoipJoined() {
                    Log.i(TAG, "onAudioAutoJoined");

                    if (tryCancelCall(apiCallback, null)) {
                        return;
                    }

                    // The key is read again at join time, and only a call with a key is marked
                    // connected.
                    if (TextUtils.isEmpty(call.getMeetSessionKey()) == false) {
                        PeerCall.updateCallLogStatus(call, CallState.CONNECTED, new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void nothing) {

                            }

                            @Override
                            public void onError2(int errCode, String errMsg) {
                                if (apiCallback != null) {
                                    apiCallback.onError(errCode, errMsg);
                                }
                                LiveMeetManager.getInstance().leaveMeetOrEnd(null);
                            }
                        });
                    }
                }

                @Override
                public void onVoipFailed(MeetError error) {
                    Log.e(TAG, "onAudioAutoJoinFailed: errorCode={}, errorMessage={}", error.getCode(),
                            error.getMessage());
                    // This failure is not forwarded to apiCallback; only the log status and the
                    // meeting are updated.
                    PeerCall.updateCallLogStatus(call, CallState.FAILED, null);
                    LiveMeetManager.getInstance().leaveMeetOrEnd(null);
                }
            };

            // The join starts only after the connecting status is saved, so if saving fails the
            // meeting is never joined.
            PeerCall.updateCallLogStatus(call, CallState.CONNECTING, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void nothing) {
                    LiveMeetManager.getInstance().joinMeetWithSpeaker(call.getMeetSessionKey(), false, joinListener,
                            voipListener);
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    if (apiCallback != null) {
                        apiCallback.onError(errCode, errMsg);
                    }
                }
            });
        }
    }

    /**
     * Only records the declined status; it neither leaves a meeting nor touches callSession.
     */
    public void rejectCall(Call call, final BooleanCallback<Void> apiCallback) {
        Log.i(TAG, "rejectCall() called with: call = {}, apiCallback = {}", call, apiCallback);
        PeerCall.updateCallLogStatus(call, CallState.DECLINED, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                if (apiCallback != null) {
                    apiCallback.onSuccess(null);
                }
            }

            @Override
            public void onError2(int errCode, String errMsg) {
                if (apiCallback != null) {
                    apiCallback.onError(errCode, errMsg);
                }
            }
        });
    }

    private static class InstanceHolder {
        private static final CallManager INSTANCE = new CallManager();
    }
}
