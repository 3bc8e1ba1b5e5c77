/*
 * Starts and joins one-to-one calls on top of LiveMeetManager and reports the resulting
 * CallListener through a BooleanCallback. Starting a call runs a chain of asynchronous steps:
 * resolve the meet binder (given, an existing private chat, or none), start the meet, apply the
 * audio and video flags, query the meet by session key, then build a MeetCallSession and invite
 * the peer. Cancellation is tracked per callback in pendingCallbacks and checked after the
 * asynchronous steps. Once a meet has been started or joined, a cancel or a later error goes
 * through leaveMeetOrEnd.
 */
package app.call;

import android.util.SparseBooleanArray;

import app.call3.MeetCallSession;
import app.call3.PeerCall;

import app.core.InteractorFactory;

import app.interactor.ResultCallback;
import app.interactor.MyProfileInteractorImpl;

import app.media2.DisplayNames;
import app.media2.TextCodec;

import app.meet3.MeetParticipant;
import app.meet3.MeetSession;

import app.model2.UserBinder;

import app.res.R;

import app.callback.BooleanCallback;

import calls.CallListener;

import app.meet.MeetServiceOptions;

import feed.FeedContract;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import app.interactor.AppContext;

import meet.session.MeetParams;

import app.user.ChatFileContract;

/**
 * CallService Implementation
 */
public class CallServiceImpl implements MeetServiceOptions {
    private static final String TAG = "b";

    /**
     * Marks canceled requests, keyed by the callback's hash code; an absent key reads as false,
     * meaning not canceled.
     */
    private SparseBooleanArray pendingCallbacks = new SparseBooleanArray();

    private boolean isCallbackCanceled(BooleanCallback<CallListener> callback) {
        return callback != null && pendingCallbacks.get(callback.hashCode());
    }

    /**
     * Deleting the entry lets the same callback object be used for a later request without being
     * seen as canceled.
     */
    private void removeCanceledCallback(BooleanCallback<CallListener> callback) {
        if (callback != null) {
            Log.d(TAG, "removeCanceledCallback: apiCallback={}", callback);
            pendingCallbacks.delete(callback.hashCode());
        }
    }

    @Override
    public void startCall(UserBinder binderForMeet, ChatFileContract peer, String title, MeetOptions options, BooleanCallback<CallListener> callback) {
        Log.d(TAG, "startCall() called with: user = {}, apiCallback = {}", peer, callback);

        MeetParams.StartMeetParams meetData = new MeetParams.StartMeetParams();
        // Example: a blank title yields R.string.callTitleFormat filled with the current user's
        // primary name; any other title is used as given.
        meetData.topic = TextCodec.isBlank(title)
                ? AppContext.getFormattedString(R.string.callTitleFormat, DisplayNames.primaryName(MyProfileInteractorImpl.getInstance().getCurrentUser()))
                : title;
        meetData.iscall = true;
        meetData.hostVideoOn = options.video;

        Log.d(TAG, "startCall: check existing 1 on 1 binder, user={}", peer);
        // An explicit binder supplies the meet binder id directly and skips the private-chat
        // lookup.
        if (options.binder != null) {
            meetData.meetBinderId = options.binder.getBoardId();
            startMeetForCall(options, meetData, peer, binderForMeet, callback);
        } else {
            PeerCall.checkPrivateChatExisting(peer, options.chatScope, new ResultCallback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder privateChat) {
                    Log.d(TAG, "checkPrivateChatExisting: completed");
                    // No meet exists yet at this point, so a cancel only clears the entry instead
                    // of calling tryCancelCall, which would also leave the meet.
                    if (isCallbackCanceled(callback)) {
                        Log.w(TAG, "checkPrivateChatExisting: canceled");
                        removeCanceledCallback(callback);
                        return;
                    }
                    if (privateChat != null) {
                        // reuse private chat if existing
                        meetData.meetBinderId = privateChat.getBoardId();
                    }
                    // With no private chat found, the meet starts without a binder id.
                    startMeetForCall(options, meetData, peer, binderForMeet, callback);
                }

                @Override
                public void onError2(int errCode, String message) {
                    // A lookup failure is reported straight to the caller; nothing has been
                    // started yet, so there is nothing to leave.
                    Log.w(TAG, "checkPrivateChatExisting: error, errorCode={}, message={}", errCode, message);
                    if (callback != null) {
                        callback.onError(errCode, message);
                    }
                }
            });
        }
    }

    private void startMeetForCall(MeetServiceOptions.MeetOptions options, MeetParams.StartMeetParams meetParams,
                    ChatFileContract peer, UserBinder binderForMeet, BooleanCallback<CallListener> callback) {
        LiveMeetManager.MeetStartListener meetStartListener = new LiveMeetManager.MeetStartListener() {
            @Override
            public void onStarted(String sessionKey) {
                Log.d(TAG, "onMeetStarted: completed");
                // Checked first, so a request canceled while the meet was starting leaves that
                // meet instead of going on.
                if (tryCancelCall(callback)) return;

                if (options != null) {
                    LiveMeetManager.getInstance().updateMeetFlags(options.audio, options.video);
                }

                // The query uses the session key held by LiveMeetManager, not the sessionKey
                // argument.
                queryMeetAndConnect(peer, LiveMeetManager.getInstance().getSessionKey(), callback);
            }

            @Override
            public void onStartFailed(int errCode, String errMsg) {
                Log.e(TAG, "onMeetStartFailed: errCode={}, errMsg={}", errCode, errMsg);
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
                // error code 258 leaves the meet untouched
                if (errCode != 258) {
                    LiveMeetManager.getInstance().leaveMeetOrEnd(null);
                }
            }
        };
        if (meetParams != null && options != null) {
            // The agenda is copied into the parameters before they are handed to LiveMeetManager
            // below.
            meetParams.agenda = options.agenda;
        }

        // Without a binder a new meet is started; with one, the scheduled-meet path is used for
        // that binder.
        if (binderForMeet == null) {
            LiveMeetManager.getInstance().startMeet(meetParams, null, true, meetStartListener);
        } else {
            LiveMeetManager.getInstance().startScheduledMeetSimple(binderForMeet, meetParams, meetStartListener);
        }
    }

    private void queryMeetAndConnect(ChatFileContract peer, String sessionKey,
                                     BooleanCallback<CallListener> callback) {
        InteractorFactory.getInstance().createBinderInteractor().queryMeet(sessionKey, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder newBinder) {
                Log.d(TAG, "queryMeet: success.");

                if (tryCancelCall(callback)) return;

                // The local member and the session are both built from the queried binder, and the
                // call pairs them with the peer.
                MeetParticipant localMember = new MeetParticipant(newBinder);
                MeetSession meetSession = new MeetSession(newBinder);
                final CallListener call = new MeetCallSession(peer, localMember, meetSession);
                // The caller gets the call only after the invitation succeeds; a failed invitation
                // reports the error and leaves the meet that was already started.
                call.invite(new BooleanCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (callback != null) {
                            callback.onSuccess(call);
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (callback != null) {
                            callback.onError(errCode, errMsg);
                        }
                        LiveMeetManager.getInstance().leaveMeetOrEnd(null);
                    }
                });
            }

            @Override
            public void onError2(int errCode, String errMsg) {
                Log.i(TAG, "queryMeet: error with errorCode = {}, errorMessage = {}.", errCode, errMsg);
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
                // A failed query also leaves the started meet after the error is reported.
                LiveMeetManager.getInstance().leaveMeetOrEnd(null);
            }
        });
    }

    /**
     * Used once a meet has been started or joined: on cancel it leaves or ends that meet, clears
     * the entry and returns true so the caller stops.
     */
    private boolean tryCancelCall(BooleanCallback<CallListener> callback) {
        if (isCallbackCanceled(callback)) {
            LiveMeetManager.getInstance().leaveMeetOrEnd(null);
            Log.d(TAG, "tryCancelCall: cancel -> apiCallback={}", callback);
            removeCanceledCallback(callback);
            return true;
        }

        return false;
    }

    @Override
    public void joinCall(final FeedContract callSession, final BooleanCallback<CallListener> callback) {
        LiveMeetManager.MeetJoinListener meetJoinListener = new LiveMeetManager.MeetJoinListener() {
            @Override
            public void onJoinFailed(int errCode, String errMsg) {
                Log.e(TAG, "joinCall: errCode={}, errMsg={}", errCode, errMsg);
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
                LiveMeetManager.getInstance().leaveMeetOrEnd(null);
            }

            @Override
            public void onJoined(String requestId) {
                Log.d(TAG, "joinCall() success.");

                if (tryCancelCall(callback)) return;

                // callSession must be a MeetParticipant at runtime, or the cast throws
                // ClassCastException; its meet session seeds the new MeetSession.
                MeetSession meetSession = new MeetSession(((MeetParticipant) callSession).getMeetSession());

                // A joined call has no peer object, so null is passed where startCall passes the
                // peer.
                final CallListener call = new MeetCallSession(null, callSession, meetSession);
                callback.onSuccess(call);
            }

            @Override
            public void onStateChanged(LiveMeetManager.PersonalRoomState state) {
            }
        };

        LiveMeetManager.getInstance().joinMeetWithSpeaker(callSession.getSessionId(),
                true, meetJoinListener, null);
    }

}
