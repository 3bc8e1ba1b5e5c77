/*
 * Coordinates one live meeting session on top of a LiveSessionInteractor, which is built in
 * initSdk and reports session, roster and share events back through the listener interfaces this
 * class implements. Those events are passed on to the client's SessionListener, lifecycle, time
 * and presenter listeners. Feature providers (chat, audio, video, screen share, TalvaVia,
 * co-browse) are created on demand by join/start calls. Each one is held in its own field and also
 * added to the providers list, so disconnect, reconnect and timeout events reach every active
 * provider; a matching reset method removes it again. Most actions require the sessionValid flag,
 * which only setSessionValid turns on. cleanup tears everything down.
 */
package meet.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.belrazo.audio.AudioRoster;
import com.belrazo.meetsdk.Chat;
import com.belrazo.meetsdk.CoBrowse;
import com.belrazo.meetsdk.TalvaVia;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import app.meet3.MeetSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.ScreenShare;
import com.belrazo.meetsdk.Video;
import com.belrazo.meetsdk.Voip;
import com.belrazo.meetsdk.screenshare.ScreenShareProvider;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import audio.AudioProvider;
import audio.AudioProviderTypes;
import com.belrazo.mepsdk.timeline.ChatProvider;
import cobrowse.CoBrowseProvider;
import error.MeetErrors;
import talvavia.TalvaViaProviderImpl;
import app.interactor.Listener;
import app.interactor.LiveSessionInteractor;
import app.interactor.LiveSessionInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.ElementRef;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.SessionParticipant;
import app.model2.UserBinder;
import protocol.ApiResponse;
import protocol.Request;
import app.network.SdkClient;
import app.text.StringUtils;
import video.VideoProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionProvider extends MeetSession
        implements MeetParams, LiveSessionInteractor.SessionStateListener, LiveSessionInteractor.ParticipantListener, LiveSessionInteractor.ShareStateListener {
    /**
     * Created in initSdk and set to null by cleanup. Most accessors check it for null. setHostTo,
     * setPresenterTo, reclaimHost, setRecordingState and onComponentStarted call it directly, so
     * they expect to run before cleanup.
     */
    private LiveSessionInteractor liveSession;
    /**
     * For this and the five provider fields below, a non-null value means the component is active
     * on this side. Join/start calls refuse with a component-specific error code while the field
     * is set, and the reset methods set it back to null.
     */
    private ChatProvider chatProvider;
    private AudioProvider audioProvider;
    private VideoProvider videoProvider;
    private ScreenShareProvider screenShareProvider;
    private TalvaViaProviderImpl talvaViaProvider;
    private CoBrowseProvider coBrowseProvider;
    /**
     * Gates most public operations. While it is false, they report error code 259 or return an
     * empty or default value. It becomes true only through setSessionValid and is cleared by
     * cleanup.
     */
    private boolean sessionValid = false;
    /**
     * Holds every provider currently assigned to a component field, so that onSessionDisconnected,
     * onSessionReconnected and onSessionReconnectingTimeout reach each of them. Providers are
     * added on creation and removed by the reset methods.
     */
    private ArrayList<ShareListener> providers = new ArrayList<>();
    /**
     * Set by quitSession and endSession before they contact the server. Once it is true,
     * onSessionEnded stops forwarding to listeners, because those paths report the end themselves
     * through notifySessionEnded.
     */
    private boolean forcedEnd = false;
    /**
     * Records that audio was joined at least once. It is set before the join result arrives, so it
     * stays true even if the join fails, and only cleanup or an explicit setter call clears it.
     */
    private boolean onceJoinedAudio = false;
    private boolean onceJoinedVideo = false;
    /**
     * Limits sessionLifecycleListener.onSessionUpdated to the first onSessionUpdated event after
     * initSdk. Later updates are only logged.
     */
    private boolean meetInfoUpdated;
    private MeetSession.SessionListener sessionCallback;
    private MeetParams.SessionTimeListener sessionTimeListener;
    private MeetParams.SessionLifecycleListener sessionLifecycleListener;
    private MeetParams.PresenterListener presenterListener;
    /**
     * Filled only after startMeet or joinMeet succeeds. It is completed with the session key and
     * cleared in onSessionKeyReceived, so the caller's callback fires once, when the key arrives
     * and not when the request returns.
     */
    private MeetCallback<String> sessionStartCallback;
    private Context context;
    private SdkClient sdk;
    /**
     * True while a quitMeet or endMeet request is pending. Both result branches reset it, and
     * isEnding exposes it.
     */
    private boolean ending;

    /**
     * Delegates all setup to initSdk. The topic argument is not read here.
     */
    public SessionProvider(Context context, SdkClient sdkClient, String chatBoardTopic) {
        Log.i("MxSessionProvider", "MxSessionCoreImpl context=" + context);
        this.context = context;
        initSdk(sdkClient);
    }

    /**
     * Builds a fresh interactor and registers this object as its session, participant and page
     * listener. liveSession must be assigned before the tracer listener is installed, because
     * forwardServerLog dereferences it without a check.
     */
    private void initSdk(SdkClient sdk) {
        Log.w("MxSessionProvider", "init sdk=" + sdk);
        this.sdk = sdk;
        this.liveSession = new LiveSessionInteractorImpl();
        this.liveSession.init(sdk, this, this);
        this.liveSession.addPageListener(this);
        this.meetInfoUpdated = false;
        // Routes MXTracer's server-log output into this session. cleanup detaches the listener
        // before nulling liveSession, so trace output produced after cleanup does not reach
        // forwardServerLog.
        MXTracer.setServerLogListener((tag, level, message) -> SessionProvider.this.forwardServerLog(tag, level, message));
    }

    /**
     * An empty sessionId starts a new meeting; otherwise it joins the given session with its
     * password, token and user name. In both branches a successful request only stores the
     * callback, and the caller is completed later by onSessionKeyReceived. A failure is reported
     * at once through onFailed, or only logged when the callback is null.
     */
    public void joinSession(MeetParams.StartMeetParams startMeetParams, final MeetCallback<String> callback, MeetSession.SessionListener sessionListener) {
        logByLevel(500, "joinSession config=" + startMeetParams + " callback=" + callback);
        this.sessionCallback = sessionListener;
        if (StringUtils.isEmpty(startMeetParams.sessionId)) {
            Log.i("MxSessionProvider", "joinSession(), start Meet");
            this.postServerLog("MxSessionCoreImpl", "Try to Start Meet");
            this.liveSession.startMeet(startMeetParams, new ResultCallback<String>() {
                @Override
                public void onSuccess(String sessionKey) {
                    SessionProvider.this.postServerLog("MxSessionCoreImpl", "Meet is started.");
                    // The callback is kept rather than completed, because the session key the
                    // caller expects arrives through onSessionKeyReceived.
                    SessionProvider.this.sessionStartCallback = callback;
                    SessionProvider.this.logByLevel(500, "Session is started sessionKey=" + sessionKey);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    if (callback != null) {
                        callback.onFailed(MeetErrors.fromCodeAndMessage(errorCode, message));
                    } else {
                        Log.e("MxSessionProvider", "Session failed to start code" + errorCode + " message=" + message);
                    }

                }
            });
        } else {
            Log.i("MxSessionProvider", "joinSession(), an existed session, sessionId=" + startMeetParams.sessionId);
            this.postServerLog("MxSessionCoreImpl", "Try to Join Meet");
            this.liveSession.joinMeet(startMeetParams.sessionId, startMeetParams.password, startMeetParams.token, startMeetParams.userName, new ResultCallback<String>() {
                @Override
                public void onSuccess(String sessionKey) {
                    SessionProvider.this.postServerLog("MxSessionCoreImpl", "Meet is joined.");
                    SessionProvider.this.sessionStartCallback = callback;
                    SessionProvider.this.logByLevel(500, "Session is joined sessionKey=" + sessionKey);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    if (callback != null) {
                        callback.onFailed(MeetErrors.fromCodeAndMessage(errorCode, message));
                    } else {
                        Log.w("MxSessionProvider", "joinMeet failed code=" + errorCode + " message=" + message);
                    }

                }
            });
        }

    }

    /**
     * Maps the interactor's numeric recording status onto the coarser public enum. STOPPED gives
     * None, STARTED or RESUMED give Started, and PAUSED gives Paused. Any value that fromValue
     * maps to something else falls through to None. For example, a status whose fromValue is
     * PAUSED passes the first test, fails both the RESUMED and STARTED tests, and returns Paused.
     */
    private MeetSession.RecordingState recordingStatusOf(int recordingStatus) {
        if (MeetParams.RecordingState.fromValue(recordingStatus) == MeetParams.RecordingState.STOPPED) {
            return MeetSession.RecordingState.None;
        } else if (MeetParams.RecordingState.fromValue(recordingStatus) != MeetParams.RecordingState.RESUMED && MeetParams.RecordingState.fromValue(recordingStatus) != MeetParams.RecordingState.STARTED) {
            return MeetParams.RecordingState.fromValue(recordingStatus) == MeetParams.RecordingState.PAUSED ? MeetSession.RecordingState.Paused : MeetSession.RecordingState.None;
        } else {
            return MeetSession.RecordingState.Started;
        }
    }

    /**
     * Does nothing when there is no interactor, such as after cleanup.
     */
    public void sendMessage(Listener listener) {
        if (this.liveSession != null) {
            this.liveSession.sendMessage(listener);
        }

    }

    /**
     * Returns the object to an idle state. It clears the flags, detaches tracing, shuts down and
     * drops the interactor, resets every provider and releases the session listener, time listener
     * and SDK client. A new interactor is only created by initSdk, which the constructor calls.
     */
    public void cleanup() {
        this.logByLevel(500, "cleanup");
        this.ending = false;
        this.sessionValid = false;
        this.setOnceJoinedAudio(false);
        this.setOnceJoinedVideo(false);
        // Detaching first keeps tracer output from reaching forwardServerLog once liveSession is
        // null.
        MXTracer.setServerLogListener(null);
        if (this.liveSession != null) {
            this.liveSession.cleanup();
            this.liveSession = null;
        }

        // Runs after liveSession is nulled, so the server-log calls inside the reset methods fall
        // back to a local error log.
        this.clearComponents();
        this.providers.clear();
        this.sessionCallback = null;
        this.sessionTimeListener = null;
        this.sdk = null;
    }

    /**
     * Returns true and reports error code 5 to the callback when called off the main thread.
     * Callers treat true as "stop here". The logMessage only goes to the local log.
     */
    private boolean rejectIfNotMainThread(String logMessage, MeetCallback<Void> callback) {
        if (!SessionGuard.isOnMainThread()) {
            if (callback != null) {
                callback.onFailed(MeetErrors.fromCode(5));
            }

            Log.e("MxSessionProvider", logMessage);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Leaves the meeting. It marks the session as ending, quits every component provider, then
     * asks the interactor to quitMeet. Success reports the end through notifySessionEnded. On
     * failure the callback still receives onCompleted, not onFailed. The time listener gets
     * onSessionLeaveFailed for error code 3000 while an interactor exists, and onSessionFinished
     * for any other failure.
     */
    public void quitSession(final MeetCallback<Void> callback) {
        if (!this.rejectIfNotMainThread("quitSession failed because of not in main thread", callback)) {
            this.postServerLog("MxSessionCoreImpl", "quitSession mSessionValid=" + this.sessionValid);
            if (!this.sessionValid) {
                if (callback != null) {
                    callback.onFailed(MeetErrors.fromCode(259));
                }

                Log.e("MxSessionProvider", "Quit session failed because of invalid session");
            } else {
                Log.w("MxSessionProvider", "quitSession callback=" + callback);
                if (this.liveSession != null) {
                    // ending is raised before quitComponents, so isEnding already reads true while
                    // the providers are being shut down.
                    this.ending = true;
                }

                this.quitComponents();
                if (this.liveSession != null) {
                    this.postServerLog("MxSessionProvider", "quitSession callback=" + callback);
                    // Setting forcedEnd before the request means the server's later onSessionEnded
                    // event is not forwarded a second time.
                    this.forcedEnd = true;
                    Log.i("MxSessionProvider", "quitSession: remove OnSaveMeetFilesListener");
                    // The save-files listener is removed before leaving, so no file callbacks
                    // arrive during or after the quit.
                    this.liveSession.setSaveMeetFilesListener(null);
                    Log.i("MxSessionProvider", "quitSession: mIsEnding={}", this.ending);
                    this.liveSession.quitMeet(new ResultCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            Log.i("MxSessionProvider", "leaveMeet: completed");
                            SessionProvider.this.ending = false;
                            SessionProvider.this.notifySessionEnded(callback);
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e("MxSessionProvider", "onSessionLeaveFailed, code=" + errorCode + " message=" + message);
                            SessionProvider.this.ending = false;
                            if (SessionProvider.this.sessionTimeListener != null) {
                                if (SessionProvider.this.liveSession != null && errorCode == 3000) {
                                    // The first SessionEndInfo argument is false here, whereas
                                    // endSession passes true. The session id is read from the
                                    // still-present interactor.
                                    MeetSession.SessionEndInfo sessionTimeInfo = new MeetSession.SessionEndInfo(false, System.currentTimeMillis(), SessionProvider.this.liveSession.getSessionId());
                                    SessionProvider.this.sessionTimeListener.onSessionLeaveFailed(sessionTimeInfo, errorCode, message);
                                } else {
                                    SessionProvider.this.sessionTimeListener.onSessionFinished();
                                }
                            }

                            if (callback != null) {
                                callback.onCompleted(null);
                            }

                        }
                    });
                } else {
                    // With no interactor there is nothing to leave, but listeners and the callback
                    // are still told the session ended, so callers always get a completion.
                    this.notifySessionEnded(callback);
                    Log.w("MxSessionProvider", "quitSession, session isn't in progress, don't leave session!");
                }

            }
        }
    }

    /**
     * Same main-thread and sessionValid guards as quitSession, then hands off to endSession. An
     * invalid session reports error code 259.
     */
    public void forceEndSession(final MeetCallback<Void> callback) {
        if (this.rejectIfNotMainThread("forceEndSession failed because of not in main thread", callback)) {
            return;
        }
        this.postServerLog("MxSessionCoreImpl", "forceEndSession mSessionValid=" + this.sessionValid);
        if (!this.sessionValid) {
            if (callback != null) {
                callback.onFailed(MeetErrors.fromCode(259));
            }
            Log.e("MxSessionProvider", "Force end session failed because of invalid session");
        } else {
            Log.i("MxSessionProvider", "forceEndSession start");
            this.endSession(callback);
        }
    }

    /**
     * Ends the meeting for everyone through endMeet. Unlike quitSession, it resets only the
     * co-browse provider; the other providers stay in place. A failure reaches the callback as
     * onFailed with the server's code and message, and the time listener gets SessionEndInfo with
     * true as its first argument.
     */
    private void endSession(final MeetCallback<Void> callback) {
        // The co-browse provider is reset even when no interactor exists.
        this.resetCoBrowseProvider();
        if (this.liveSession != null) {
            this.postServerLog("MxSessionProvider", "endSession callback=" + callback);
            this.forcedEnd = true;
            // forcedEnd and ending are set together before the request. forcedEnd mutes the
            // server's onSessionEnded event and ending is visible through isEnding.
            this.ending = true;
            Log.i("MxSessionProvider", "endSession: remove OnSaveMeetFilesListener");
            this.liveSession.setSaveMeetFilesListener(null);
            Log.i("MxSessionProvider", "endSession: mIsEnding={}", this.ending);
            this.liveSession.endMeet(new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    Log.i("MxSessionProvider", "endMeet: completed");
                    SessionProvider.this.ending = false;
                    SessionProvider.this.notifySessionEnded(callback);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e("MxSessionProvider", "onSessionLeaveFailed, code=" + errorCode + " message=" + message);
                    SessionProvider.this.ending = false;
                    if (SessionProvider.this.sessionTimeListener != null) {
                        // This branch reads liveSession without a null check, so it relies on
                        // cleanup not having run while the request was pending.
                        MeetSession.SessionEndInfo sessionTimeInfo = new MeetSession.SessionEndInfo(true, System.currentTimeMillis(), SessionProvider.this.liveSession.getSessionId());
                        SessionProvider.this.sessionTimeListener.onSessionLeaveFailed(sessionTimeInfo, errorCode, message);
                    }

                    if (callback != null) {
                        callback.onFailed(MeetErrors.fromCodeAndMessage(errorCode, message));
                    }

                }
            });
        } else {
            this.notifySessionEnded(callback);
            Log.w("MxSessionProvider", "endSession, session isn't in progress!");
        }

    }

    /**
     * Reports the interactor's isFlexible value, or false when there is no interactor.
     * isNotInSession is its negation.
     */
    public boolean isJoined() {
        return this.liveSession == null ? false : this.liveSession.isFlexible();
    }

    /**
     * Delegates to the interactor's isHost check; false after cleanup.
     */
    public boolean isInMeet() {
        return this.liveSession == null ? false : this.liveSession.isHost();
    }

    /**
     * Has three outcomes. Off the main thread it returns null. With an invalid session it returns
     * a new empty list. Otherwise it returns the interactor's list, or null when there is no
     * interactor.
     */
    public List<Participant> getParticipants() {
        if (this.rejectIfNotMainThread("forceEndSession failed because of not in main thread", null)) {
            return null;
        } else if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get participants failed because of invalid session");
            return new ArrayList<>();
        } else {
            return this.liveSession != null ? this.liveSession.getParticipants() : null;
        }
    }

    /**
     * Returns the interactor's pages as entities, not its participants; null when there is no
     * interactor.
     */
    public List<Entity> getParticipantsList() {
        return this.liveSession != null ? this.liveSession.getPages() : null;
    }

    /**
     * Returns the interactor's file items; null after cleanup.
     */
    public List<FileItem> getChatMessages() {
        return this.liveSession != null ? this.liveSession.getFiles() : null;
    }

    /**
     * Returns the interactor's binder as a Board; null after cleanup.
     */
    public Board getMeetSettings() {
        return this.liveSession != null ? this.liveSession.getBinder() : null;
    }

    /**
     * Returns the page currently being shared, as reported by the interactor.
     */
    public BinderPage getLiveSessionInfo() {
        return this.liveSession == null ? null : this.liveSession.getSharingPage();
    }

    /**
     * Uses one of two routes. With an audio provider, it sends one unmutePeer per participant and
     * then completes the callback at once, before any result returns. Each later per-participant
     * failure calls callback.onError(null), so one callback can see both completion and errors.
     * Without an audio provider, it sends a single UNMUTE_V2 request listing all roster ids. A
     * null or empty list reports error code 2.
     */
    public void unmutePeers(List<Participant> participants, final MeetCallback<Void> callback) {
        if (!this.rejectIfNotMainThread("unmute peers failed because of not in main thread", callback)) {
            if (!this.sessionValid) {
                if (callback != null) {
                    callback.onFailed(MeetErrors.fromCode(259));
                }

                Log.e("MxSessionProvider", "unmute peers failed because of invalid session");
            } else if (participants != null && !participants.isEmpty()) {
                if (this.audioProvider != null) {
                    Log.i("MxSessionProvider", "unmutePeers: send unmute request to mms.");
                    // Each participant gets its own request. Success is only logged; failures are
                    // forwarded as described above.
                    for (Participant participant : participants) {
                        this.postServerLog("MxSessionProvider", "unmutePeer going through Audio Server p=" + participant);
                        this.audioProvider.unmutePeer(participant.getId(), new MeetCallback<Boolean>() {
                            @Override
                            public void onCompleted(Boolean result) {
                                Log.i("MxSessionProvider", "unmutePeers onCompleted");
                            }

                            @Override
                            public void onFailed(MeetError error) {
                                if (callback != null) {
                                    callback.onError(null);
                                }

                            }
                        });
                    }

                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    Log.i("MxSessionProvider", "unmutePeers: send unmute request to biz.");
                    // The request targets the interactor's binder and carries a random UUID as its
                    // request id. The response handler receives the id but does not use it.
                    Request request = new Request("UNMUTE_V2");
                    request.setObjectId(this.liveSession.getBinderId());
                    request.setRequestId(UUID.randomUUID().toString());
                    List<String> rosterIds = new ArrayList<>();
                    for (Participant participant : participants) {
                        // The cast requires every participant in the list to be a
                        // SessionParticipant; any other Participant implementation throws
                        // ClassCastException here.
                        rosterIds.add(((SessionParticipant) participant).getId());
                    }

                    request.put("roster_ids", rosterIds);
                    this.sdk.sendRequest(request, (response, requestId) -> onUnmutePeersResult(callback, response, requestId));
                }
            } else {
                Log.e("MxSessionProvider", "Unmute peers failed because of invalid participant list");
                if (callback != null) {
                    callback.onFailed(MeetErrors.fromCode(2));
                }
            }

        }
    }

    /**
     * Static because it needs no instance state. A successful response completes the callback. A
     * response with ERROR status is converted with the server's code and message. A response that
     * is neither produces no callback at all.
     */
    private static void onUnmutePeersResult(MeetCallback<Void> callback, ApiResponse response, String requestId) {
        if (response.isSuccess()) {
            if (callback != null) {
                callback.onCompleted(null);
            } else {
                Log.i("MxSessionProvider", "unmutePeers successfully");
            }
        } else if (response.getStatus() == ApiResponse.ResponseStatus.ERROR) {
            if (callback != null) {
                callback.onFailed(MeetErrors.fromCodeAndMessage(response.getErrorCode(), response.getErrorMessage()));
            } else {
                Log.e("MxSessionProvider", "Failed to unmute peers and error code is " + response.getErrorCode() + ", error message is " + response.getErrorMessage());
            }
        }

    }

    /**
     * Mirrors unmutePeers: per-participant mutePeer through the audio provider with an immediate
     * completion, or one MUTE_V2 request listing the roster ids. Per-participant successes on the
     * audio route are ignored entirely.
     */
    public void mutePeers(List<Participant> participants, final MeetCallback<Void> callback) {
        if (!this.rejectIfNotMainThread("Mute peers failed because of not in main thread", callback)) {
            if (!this.sessionValid) {
                if (callback != null) {
                    callback.onFailed(MeetErrors.fromCode(259));
                }

                Log.e("MxSessionProvider", "Mute peers failed because of invalid session");
            } else if (participants != null && !participants.isEmpty()) {
                if (this.audioProvider != null) {
                    Log.d("MxSessionProvider", "mutePeers going through Audio Server");
                    for (Participant participant : participants) {
                        this.postServerLog("MxSessionProvider", "mutePeers going through Audio Server p=" + participant);
                        this.audioProvider.mutePeer(participant.getId(), new MeetCallback<Boolean>() {
                            @Override
                            public void onCompleted(Boolean result) {
                            }

                            @Override
                            public void onFailed(MeetError error) {
                                if (callback != null) {
                                    callback.onError(null);
                                }

                            }
                        });
                    }

                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    Log.i("MxSessionProvider", "mutePeers: send mute request to biz.");
                    Request request = new Request("MUTE_V2");
                    request.setObjectId(this.liveSession.getBinderId());
                    request.setRequestId(UUID.randomUUID().toString());
                    List<String> rosterIds = new ArrayList<>();
                    for (Participant participant : participants) {
                        // Same cast requirement as in unmutePeers: each entry must be a
                        // SessionParticipant.
                        rosterIds.add(((SessionParticipant) participant).getId());
                    }

                    request.put("roster_ids", rosterIds);
                    this.sdk.sendRequest(request, (response, requestId) -> onMutePeersResult(callback, response, requestId));
                }
            } else {
                Log.e("MxSessionProvider", "Mute peers failed because of participant list is empty");
                if (callback != null) {
                    callback.onFailed(MeetErrors.fromCode(2));
                }
            }

        }
    }

    /**
     * Same result handling as onUnmutePeersResult. A status that is neither success nor ERROR
     * leaves the callback uncalled.
     */
    private static void onMutePeersResult(MeetCallback<Void> callback, ApiResponse response, String requestId) {
        if (response.isSuccess()) {
            if (callback != null) {
                callback.onCompleted(null);
            } else {
                Log.i("MxSessionProvider", "Mute peers successfully");
            }
        } else if (response.getStatus() == ApiResponse.ResponseStatus.ERROR) {
            if (callback != null) {
                callback.onFailed(MeetErrors.fromCodeAndMessage(response.getErrorCode(), response.getErrorMessage()));
            } else {
                Log.e("MxSessionProvider", "Failed to mute peers and error code is" + response.getErrorCode() + ", error message is " + response.getErrorMessage());
            }
        }

    }

    /**
     * Uses the audio provider's muteAll when one exists; otherwise it sends a MUTE_ALL_V2 request
     * that names only the binder. Unlike mutePeers, the audio route completes the callback only
     * when muteAll actually reports its result.
     */
    public void muteAllPeers(final MeetCallback<Void> callback) {
        if (!this.rejectIfNotMainThread("mute all peers failed because of not in main thread", callback)) {
            Log.i("MxSessionProvider", "muteOthers()");
            if (!this.sessionValid) {
                if (callback != null) {
                    callback.onFailed(MeetErrors.fromCode(259));
                }

                Log.e("MxSessionProvider", "Mute all failed because of invalid session");
            } else if (this.audioProvider != null) {
                this.postServerLog("MxSessionProvider", "muteAllPeers going through Audio Server ");
                this.audioProvider.muteAll(new MeetCallback<Boolean>() {
                    @Override
                    public void onCompleted(Boolean result) {
                        Log.i("MxSessionProvider", "muteAllPeers successfully!");
                        if (callback != null) {
                            callback.onCompleted(null);
                        }

                    }

                    @Override
                    public void onFailed(MeetError error) {
                        Log.e("MxSessionProvider", "muteAllPeers, fail to muteAllPeers...");
                        SessionProvider.this.postServerLog("MxSessionProvider", "muteAllPeers going through Audio Server error=" + error);
                        if (callback != null) {
                            callback.onFailed(error);
                        }

                    }
                });
            } else {
                this.postServerLog("MxSessionProvider", "muteAllPeers going through BIZ Server ");
                Request request = new Request("MUTE_ALL_V2");
                request.setObjectId(this.liveSession.getBinderId());
                request.setRequestId(UUID.randomUUID().toString());
                this.sdk.sendRequest(request, (response, requestId) -> onMuteAllResult(callback, response, requestId));
            }

        }
    }

    /**
     * An instance method, unlike the per-peer handlers, because it also posts server logs. The
     * success log is posted whether or not a callback exists.
     */
    private void onMuteAllResult(MeetCallback<Void> callback, ApiResponse response, String requestId) {
        if (response.isSuccess()) {
            if (callback != null) {
                callback.onCompleted(null);
            } else {
                Log.i("MxSessionProvider", "muteAllPeers successfully");
            }

            this.postServerLog("MxSessionProvider", "muteAllPeers successfully going through BIZ Server ");
        } else if (response.getStatus() == ApiResponse.ResponseStatus.ERROR) {
            Log.e("MxSessionProvider", "onResponse, fail to muteAllPeers...");
            this.postServerLog("MxSessionProvider", "muteAllPeers going through BIZ Server error=" + response.getErrorCode());
            if (callback != null) {
                callback.onFailed(MeetErrors.fromCodeAndMessage(response.getErrorCode(), response.getErrorMessage()));
            } else {
                Log.e("MxSessionProvider", "Failed to mute all peers and error code is " + response.getErrorCode() + ", error message is " + response.getErrorMessage());
            }
        }

    }

    /**
     * When there is no interactor this does nothing, and the callback is never called.
     */
    public void notifyLiveSession(ResultCallback<Void> callback) {
        if (this.liveSession != null) {
            this.liveSession.notifySession(callback);
        }

    }

    /**
     * Same as notifyLiveSession: without an interactor, the callback never fires.
     */
    public void refreshLiveSession(ResultCallback<Void> callback) {
        if (this.liveSession != null) {
            this.liveSession.refreshSession(callback);
        }

    }

    /**
     * Fire-and-forget: success is ignored and failure is only logged, so callers get no result.
     * The participant is logged through toDebugString when it is non-null.
     */
    public void setHostTo(Participant participant) {
        this.postServerLog("MxSessionProvider", "setHostTo participant=" + (participant != null ? participant.toDebugString() : null));
        this.liveSession.setHostTo(participant, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e("MxSessionProvider", "setHostTo code={},message={}", errorCode, message);
            }
        });
    }

    /**
     * Without an interactor, nothing is sent and the callback never fires.
     */
    public void expelRoster(SessionParticipant roster, ResultCallback<Void> callback) {
        if (this.liveSession != null) {
            this.liveSession.expelRoster(roster, callback);
        }

    }

    /**
     * Fire-and-forget in the same way as setHostTo; failures only reach the log.
     */
    public void setPresenterTo(Participant participant) {
        this.postServerLog("MxSessionProvider", "setPresenterTo participant=" + (participant != null ? participant.toDebugString() : null));
        this.liveSession.setPresenter(participant, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e("MxSessionProvider", "setPresenterTo code={},message={}", errorCode, message);
            }
        });
    }

    /**
     * Both branches call onCompleted(null), so the caller cannot tell a refused reclaim from a
     * successful one. The error is logged only when no callback was given.
     */
    public void reclaimHost(final MeetCallback<Void> callback) {
        this.postServerLog("MxSessionProvider", "reclaimHost ");
        this.liveSession.reclaimHost(new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }

            }

            @Override
            public void onError2(int errorCode, String message) {
                if (callback != null) {
                    callback.onCompleted(null);
                } else {
                    Log.e("MxSessionProvider", "reclaimHost onError code=" + errorCode + " message=" + message);
                }

            }
        });
    }

    /**
     * Decides from the interactor's page count. No pages gives false. Exactly one page gives true
     * unless that page's isPageType80 is true. Two or more pages give true. For example, with
     * pages [A] where A.isPageType80() is false, the result is true; with [A, B] it is true
     * without inspecting either page.
     */
    public boolean isHostOnlyMode() {
        if (this.liveSession == null) {
            return false;
        } else {
            if (this.liveSession.getPages().size() == 1) {
                // The cast assumes the single page is a BinderPage. The isEmpty test is always
                // satisfied here because size is 1.
                return !this.liveSession.getPages().isEmpty() && !((BinderPage) this.liveSession.getPages().get(0)).isPageType80();
            } else {
                return !this.liveSession.getPages().isEmpty();
            }
        }
    }

    /**
     * Forwards the invite lists and message to the interactor and converts its result for the
     * MeetCallback. Without an interactor nothing is sent and the callback never fires.
     */
    public void inviteToMeet(List<String> names, List<String> emails, List<String> selectedHosts, List<String> selectedParticipants, List<String> ios, Map<String, List<String>> androids, String message, final MeetCallback<Void> callback) {
        if (this.liveSession != null) {
            this.liveSession.inviteToMeet(names, emails, selectedHosts, selectedParticipants, ios, androids, message, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.d("MxSessionProvider", "inviteToMeet() onCompleted");
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e("MxSessionProvider", "inviteToMeet() onError(), errorCode={}, message={}", errorCode, message);
                    if (callback != null) {
                        // 429 (too many requests) is reported as success
                        if (errorCode == 429) {
                            callback.onCompleted(null);
                        } else {
                            callback.onFailed(MeetErrors.fromCodeAndMessage(errorCode, message));
                        }
                    }

                }
            });
        }

    }

    /**
     * SessionGuard.checkInitialized runs first and may throw. A null callback or listener throws a
     * plain Exception. An invalid session gives error code 259, and an existing screen-share
     * provider gives 514. Otherwise a new provider is created, registered in providers, given a
     * stop listener, initialised and asked to join. On success the caller receives the provider
     * itself as the ScreenShare.
     */
    public void joinScreenShare(ScreenShare.Listener listener, MeetCallback<ScreenShare> callback) throws Exception {
        this.postServerLog("MxSessionCoreImpl", "joinScreenShare mSessionValid=" + this.sessionValid);
        SessionGuard.checkInitialized();
        if (callback != null && listener != null) {
            if (!this.sessionValid) {
                callback.onFailed(MeetErrors.fromCode(259));
                Log.e("MxSessionProvider", "Join screen share failed because of invalid session");
            } else if (this.screenShareProvider != null) {
                callback.onFailed(MeetErrors.fromCode(514));
            } else {
                this.postServerLog("MxSessionProvider", "joinScreenShare create Provider");
                this.screenShareProvider = new ScreenShareProvider(this.context, this.sdk, this.liveSession);
                // The provider is stored before the join result arrives, so a second join or start
                // during that time already gets 514.
                this.providers.add(this.screenShareProvider);
                // When the provider reports it has stopped, this object drops, cleans up and
                // unregisters it, so a later join can create a new one.
                this.screenShareProvider.setStopListener(() -> onScreenShareStoppedInternal());
                this.screenShareProvider.init();
                this.screenShareProvider.joinShare(listener, new MeetCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        callback.onCompleted(SessionProvider.this.screenShareProvider);
                        SessionProvider.this.postServerLog("MxSessionProvider", "Join screen share successfully");
                        Log.i("MxSessionProvider", "JoinScreenShare successfully");
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        // Resetting before the callback fires means the caller can retry
                        // immediately from inside onFailed.
                        SessionProvider.this.resetScreenShareProvider();
                        callback.onFailed(error);
                        SessionProvider.this.postServerLog("MxSessionProvider", "Failed to join screen share and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                        Log.e("MxSessionProvider", "Failed to join screen share and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                    }
                });
            }
        } else {
            throw new Exception("Callback and listen can not be null while join component!");
        }
    }

    /**
     * Same guards and lifecycle as joinScreenShare, but it starts a new share with the given data.
     * Its stop listener goes through onScreenShareStopRequested.
     */
    public void startScreenShare(Object data, ScreenShare.Listener listener, MeetCallback<ScreenShare> callback) throws Exception {
        this.postServerLog("MxSessionCoreImpl", "startScreenShare mSessionValid=" + this.sessionValid);
        SessionGuard.checkInitialized();
        if (callback != null && listener != null) {
            if (!this.sessionValid) {
                callback.onFailed(MeetErrors.fromCode(259));
                Log.e("MxSessionProvider", "Start screen share failed because of invalid session");
            } else if (this.screenShareProvider != null) {
                callback.onFailed(MeetErrors.fromCode(514));
            } else {
                this.postServerLog("MxSessionProvider", "startScreenShare create Provider");
                this.screenShareProvider = new ScreenShareProvider(this.context, this.sdk, this.liveSession);
                this.providers.add(this.screenShareProvider);
                this.screenShareProvider.setStopListener(() -> onScreenShareStopRequested());
                this.screenShareProvider.init();
                this.screenShareProvider.startShare(data, listener, new MeetCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        callback.onCompleted(SessionProvider.this.screenShareProvider);
                        SessionProvider.this.postServerLog("MxSessionProvider", "Start screen share successfully");
                        Log.i("MxSessionProvider", "StartScreenShare successfully");
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        SessionProvider.this.resetScreenShareProvider();
                        callback.onFailed(error);
                        SessionProvider.this.postServerLog("MxSessionProvider", "Failed to start screen share and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                        Log.e("MxSessionProvider", "Failed to start screen share and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                    }
                });
            }
        } else {
            throw new Exception("Callback and listen can not be null while start component!");
        }
    }

    /**
     * Same guard pattern as the other joins, with error code 1026 when an audio provider already
     * exists. It marks audio as joined once, creates and initialises the provider, and wires the
     * left and roster listeners before joinAudio is called, so no early event is missed. A failure
     * resets the provider, but the joined-once flag stays set.
     */
    public void joinAudioWithVoip(boolean isMuted, Voip.Listener listener, final MeetCallback<Voip> callback) throws Exception {
        this.postServerLog("MxSessionCoreImpl", "joinAudioWithVoip isMuted=" + isMuted);
        SessionGuard.checkInitialized();
        if (callback != null && listener != null) {
            if (!this.sessionValid) {
                callback.onFailed(MeetErrors.fromCode(259));
                Log.e("MxSessionProvider", "Join audio with voip failed because of invalid session");
            } else if (this.audioProvider != null) {
                callback.onFailed(MeetErrors.fromCode(1026));
            } else {
                this.setOnceJoinedAudio(true);
                this.logByLevel(500, "joinAudioWithVoip start");
                this.audioProvider = new AudioProvider(this.context);
                this.providers.add(this.audioProvider);
                this.audioProvider.init(this.sdk, this.liveSession);
                // When VoIP leaves, onVoipLeft resets the provider and then re-reports this user's
                // roster, so the roster's audio status is cleared.
                this.audioProvider.setVoipLeftListener((voip) -> {
                    onVoipLeft(voip);
                });
                this.audioProvider.setRostersListener(new AudioProviderTypes.AudioRostersListener() {
                    @Override
                    public void onRostersUpdated(List<AudioRoster> rosters) {
                        if (SessionProvider.this.liveSession == null) {
                            return;
                        }
                        for (AudioRoster roster : rosters) {
                            // Stops early if the provider was reset while events were being
                            // delivered, because onRosterUpdate would otherwise report a null
                            // audio status for the remaining entries.
                            if (SessionProvider.this.audioProvider == null) {
                                break;
                            }

                            SessionParticipant participant = (SessionParticipant) SessionProvider.this.liveSession.getRoster(roster.rosterId);
                            if (participant != null) {
                                SessionProvider.this.onRosterUpdate(participant);
                                SessionProvider.this.postServerLog("MxSessionCoreImpl", "onVoipRostersUpdated roster=" + participant.toDebugString());
                            } else {
                                SessionProvider.this.postServerLog("MxSessionCoreImpl", "onVoipRostersUpdated: cannot find the user by " + roster.ssrc);
                            }
                        }
                    }

                    @Override
                    public void onRostersLeft(List<AudioRoster> rosters) {
                        SessionProvider.this.postServerLog("MxSessionCoreImpl", "onVoipRostersLeft roster=");
                        if (SessionProvider.this.liveSession == null) {
                            return;
                        }
                        for (AudioRoster roster : rosters) {
                            Log.d("MxSessionProvider", "mAudioProvider==" + SessionProvider.this.audioProvider);
                            if (SessionProvider.this.audioProvider == null) {
                                break;
                            }

                            SessionParticipant participant;
                            // If the leaving ssrc is this user's own, this user's roster has its
                            // audio component status cleared directly. Any other ssrc is looked up
                            // with findRosterByKey.
                            if (SessionProvider.this.audioProvider.getSsrc().longValue() == roster.ssrc) {
                                participant = (SessionParticipant) SessionProvider.this.liveSession.getMyRoster();
                                participant.updateAudioComponentStatus(null);
                            } else {
                                participant = (SessionParticipant) SessionProvider.this.liveSession.findRosterByKey(roster.ssrc);
                            }

                            if (participant != null) {
                                SessionProvider.this.onRosterUpdate(participant);
                                SessionProvider.this.postServerLog("MxSessionCoreImpl", "onVoipRostersLeft roster=" + participant.toDebugString());
                            }
                        }
                    }
                });
                AudioProviderTypes.AudioJoinOptions opts = new AudioProviderTypes.AudioJoinOptions();
                // The muted choice is passed through to the audio join unchanged.
                opts.muted = isMuted;
                this.audioProvider.joinAudio(opts, listener, new MeetCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        // This user's roster is re-reported before the caller is completed, so
                        // listeners see the new mute state by the time they receive the Voip
                        // object.
                        if (SessionProvider.this.liveSession != null) {
                            SessionParticipant myself = (SessionParticipant) SessionProvider.this.liveSession.getMyRoster();
                            SessionProvider.this.onRosterUpdate(myself);
                        }

                        callback.onCompleted(SessionProvider.this.audioProvider);
                        SessionProvider.this.logByLevel(500, "Join audio with voip successfully");
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        SessionProvider.this.resetVoipProvider();
                        callback.onFailed(error);
                        SessionProvider.this.logByLevel(200, "Join audio failed and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                    }
                });
            }
        } else {
            throw new Exception("Callback and listen can not be null while join component!");
        }
    }

    /**
     * Checks run in this order: main thread (code 5), session validity (259), then the current
     * recording status. Anything other than STOPPED gives 1793, so this method cannot resume a
     * paused recording. After SET_RECORDING_STATE succeeds, it fetches the public recording URL
     * and completes with that URL. A URL failure reports code 1794 with the server's message.
     */
    public void startRecording(final MeetCallback<String> callback) {
        this.postServerLog("MxSessionCoreImpl", "startRecording mSessionValid=" + this.sessionValid);
        if (!SessionGuard.isOnMainThread()) {
            if (callback != null) {
                callback.onFailed(MeetErrors.fromCode(5));
            }

            Log.e("MxSessionProvider", "startRecording failed not in main thread");
        } else if (!this.sessionValid) {
            if (callback != null) {
                callback.onFailed(MeetErrors.fromCode(259));
            }

            Log.e("MxSessionProvider", "Start recording failed because of invalid session");
        } else {
            Log.w("MxSessionProvider", "startRecording callback=" + callback);
            // Reads the interactor directly. That is safe to do only because a valid session
            // implies initSdk has run and cleanup has not.
            if (MeetParams.RecordingState.fromValue(this.liveSession.getRecordingStatus()) != MeetParams.RecordingState.STOPPED) {
                if (callback != null) {
                    callback.onFailed(MeetErrors.fromCode(1793));
                }
                return;
            }

            this.setRecordingState(MeetParams.RecordingState.STARTED, new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i("MxSessionProvider", "Start recording successfully!");
                    SessionProvider.this.liveSession.getRecordingPublicUrl(new ResultCallback<String>() {
                        @Override
                        public void onSuccess(String url) {
                            Log.i("MxSessionProvider", "Get recording url successfully and url is " + url);
                            if (callback != null) {
                                callback.onCompleted(url);
                            }

                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e("MxSessionProvider", "Fail to get the recording url and error code is " + errorCode + ", error message is " + message);
                            if (callback != null) {
                                callback.onFailed(MeetErrors.fromCodeAndMessage(1794, message));
                            }

                        }
                    });
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e("MxSessionProvider", "Fail to start recording and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                    if (callback != null) {
                        callback.onFailed(error);
                    }

                }
            });
        }
    }

    /**
     * Sends the PAUSED state without checking the current state, so whether the transition is
     * allowed is left to the server.
     */
    public void pauseRecording(MeetCallback<Void> callback) {
        this.postServerLog("MxSessionCoreImpl", "pauseRecording mSessionValid=" + this.sessionValid);
        if (!this.rejectIfNotMainThread("pauseRecording failed because of not in main thread", callback)) {
            if (!this.sessionValid) {
                if (callback != null) {
                    callback.onFailed(MeetErrors.fromCode(259));
                }

                Log.e("MxSessionProvider", "Pause recording failed because of invalid session");
            } else {
                Log.w("MxSessionProvider", "pauseRecording callback=" + callback);
                this.setRecordingState(MeetParams.RecordingState.PAUSED, callback);
            }

        }
    }

    /**
     * Sends RESUMED without checking the current state, the same as pauseRecording.
     */
    public void resumeRecording(MeetCallback<Void> callback) {
        this.postServerLog("MxSessionCoreImpl", "resumeRecording mSessionValid=" + this.sessionValid);
        if (!this.rejectIfNotMainThread("resumeRecording failed because of not in main thread", callback)) {
            if (!this.sessionValid) {
                if (callback != null) {
                    callback.onFailed(MeetErrors.fromCode(259));
                }

                Log.e("MxSessionProvider", "Resume recording failed because of invalid session");
            } else {
                Log.w("MxSessionProvider", "resumeRecording callback=" + callback);
                this.setRecordingState(MeetParams.RecordingState.RESUMED, callback);
            }

        }
    }

    /**
     * Sends STOPPED without checking the current state. On success, an active co-browse provider
     * is told to pause its recording.
     */
    public void stopRecording(MeetCallback<Void> callback) {
        this.postServerLog("MxSessionCoreImpl", "stopRecording mSessionValid=" + this.sessionValid);
        if (!this.rejectIfNotMainThread("stopRecording failed because of not in main thread", callback)) {
            if (!this.sessionValid) {
                if (callback != null) {
                    callback.onFailed(MeetErrors.fromCode(259));
                }

                Log.e("MxSessionProvider", "Stop recording failed because of invalid session");
            } else {
                Log.w("MxSessionProvider", "stopRecording callback=" + callback);
                this.setRecordingState(MeetParams.RecordingState.STOPPED, callback);
            }

        }
    }

    /**
     * Written as guard clauses, but with the same order as the other joins: initialised check,
     * non-null arguments (throws), valid session (259), no existing chat provider (1537). The
     * provider is created, registered and given a stop listener before joinChat is called. On
     * failure it is reset before the callback fires.
     */
    public void joinChat(Chat.Listener listener, final MeetCallback<Chat> callback) throws Exception {
        this.postServerLog("MxSessionCoreImpl", "joinChat mSessionValid=" + this.sessionValid);
        SessionGuard.checkInitialized();
        if (callback == null || listener == null) {
            this.postServerLog("MxSessionCoreImpl", "joinChat Callback and listen can not be null while join component!");
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if (!this.sessionValid) {
            callback.onFailed(MeetErrors.fromCode(259));
            Log.e("MxSessionProvider", "Join chat failed because of invalid session");
            return;
        }
        if (this.chatProvider != null) {
            callback.onFailed(MeetErrors.fromCode(1537));
            this.logByLevel(200, "joinChat chat_already_in_progress");
            return;
        }
        this.logByLevel(500, "joinChat start");
        this.chatProvider = new ChatProvider(this.sdk, this.liveSession);
        this.providers.add(this.chatProvider);
        this.chatProvider.setStopListener(() -> onChatStopped());
        this.chatProvider.joinChat(listener, new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                SessionProvider.this.resetChatProvider();
                callback.onFailed(error);
                SessionProvider.this.logByLevel(200, "joinChat failed");
            }

            @Override
            public void onCompleted(Void result) {
                callback.onCompleted(SessionProvider.this.chatProvider);
                SessionProvider.this.logByLevel(500, "joinChat completed");
            }
        });
    }

    /**
     * Also logs the value on every call.
     */
    public boolean isEnding() {
        Log.i("MxSessionProvider", "isEnding: {}", this.ending);
        return this.ending;
    }

    /**
     * Same guard pattern as joinAudioWithVoip, with code 1282 for an existing video provider. The
     * joined-once video flag is set before the join result is known.
     */
    public void joinVideo(Video.Listener listener, final MeetCallback<Video> callback) throws Exception {
        this.postServerLog("MxSessionCoreImpl", "joinVideo mSessionValid=" + this.sessionValid);
        SessionGuard.checkInitialized();
        if (callback != null && listener != null) {
            if (!this.sessionValid) {
                callback.onFailed(MeetErrors.fromCode(259));
                Log.e("MxSessionProvider", "Join video failed because of invalid session");
            } else if (this.videoProvider != null) {
                callback.onFailed(MeetErrors.fromCode(1282));
            } else {
                this.setOnceJoinedVideo(true);
                this.logByLevel(500, "joinVideo start");
                this.videoProvider = new VideoProvider(this.context);
                this.providers.add(this.videoProvider);
                this.videoProvider.init(this.sdk, this.liveSession);
                // When the provider reports video left, onVideoLeft drops and cleans it up.
                this.videoProvider.setVideoLeftListener((video) -> onVideoLeft(video));
                this.videoProvider.joinVideo(listener, new MeetCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        callback.onCompleted(SessionProvider.this.videoProvider);
                        SessionProvider.this.logByLevel(500, "joinVideo successfully");
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        SessionProvider.this.resetVideoProvider();
                        callback.onFailed(error);
                        SessionProvider.this.logByLevel(200, "Failed to joinVideo and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                    }
                });
            }
        } else {
            throw new Exception("Callback and listen can not be null while join component!");
        }
    }

    /**
     * Unlike the other joins, it neither calls SessionGuard.checkInitialized nor tests its
     * arguments, so callback must be non-null. It fails with code 2050 while a co-browse provider
     * exists. Failures come by two routes: errors the provider raises through the error listener,
     * and join failure through the callback. Both reset the provider.
     */
    public void joinCoBrowse(CoBrowse.Listener listener, CoBrowse.ErrorListener errorListener, final MeetCallback<CoBrowse> callback) throws Exception {
        this.postServerLog("MxSessionProvider", "joinCoBrowse mSessionValid=" + this.sessionValid);
        if (!this.sessionValid) {
            callback.onFailed(MeetErrors.fromCode(259));
            Log.w("MxSessionProvider", "Join co-browse failed because of invalid session");
        } else if (this.coBrowseProvider != null) {
            callback.onFailed(MeetErrors.fromCode(2050));
        } else {
            this.postServerLog("MxSessionProvider", "joinCoBrowse create Provider");
            this.coBrowseProvider = new CoBrowseProvider(this.context, this.sdk, this.liveSession);
            this.providers.add(this.coBrowseProvider);
            this.coBrowseProvider.join(listener, (error) -> onJoinCoBrowseFailed(errorListener, error), new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    callback.onCompleted(SessionProvider.this.coBrowseProvider);
                    SessionProvider.this.postServerLog("MxSessionProvider", "Join co-browse successfully");
                    Log.d("MxSessionProvider", "joinCoBrowse successfully");
                }

                @Override
                public void onFailed(MeetError error) {
                    SessionProvider.this.resetCoBrowseProvider();
                    callback.onFailed(error);
                    String errorMessage = "Failed to join co-browse and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage();
                    SessionProvider.this.postServerLog("MxSessionProvider", errorMessage);
                    Log.e("MxSessionProvider", errorMessage);
                }
            });
        }
    }

    /**
     * Same as joinCoBrowse, but it starts a new co-browse instead of joining one. Asynchronous
     * errors go through onJoinCoBrowseFailedInternal.
     */
    public void startCoBrowse(CoBrowse.Listener listener, CoBrowse.ErrorListener errorListener, final MeetCallback<CoBrowse> callback) throws Exception {
        this.postServerLog("MxSessionProvider", "startCoBrowse mSessionValid=" + this.sessionValid);
        if (!this.sessionValid) {
            callback.onFailed(MeetErrors.fromCode(259));
            Log.w("MxSessionProvider", "Start co-browse failed because of invalid session");
        } else if (this.coBrowseProvider != null) {
            callback.onFailed(MeetErrors.fromCode(2050));
        } else {
            this.postServerLog("MxSessionProvider", "startCoBrowse create Provider");
            this.coBrowseProvider = new CoBrowseProvider(this.context, this.sdk, this.liveSession);
            this.providers.add(this.coBrowseProvider);
            this.coBrowseProvider.start(listener, (error) -> onJoinCoBrowseFailedInternal(errorListener, error), new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    callback.onCompleted(SessionProvider.this.coBrowseProvider);
                    SessionProvider.this.postServerLog("MxSessionProvider", "Start co-browse successfully");
                    Log.d("MxSessionProvider", "startCoBrowse successfully");
                }

                @Override
                public void onFailed(MeetError error) {
                    SessionProvider.this.resetCoBrowseProvider();
                    callback.onFailed(error);
                    String errorMessage = "Failed to start co-browse and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage();
                    SessionProvider.this.postServerLog("MxSessionProvider", errorMessage);
                    Log.e("MxSessionProvider", errorMessage);
                }
            });
        }
    }

    /**
     * Asks the interactor whether each component is running on the session, whoever started it; it
     * does not check this object's provider fields. Audio maps to hasActiveShare and Video to
     * isOtherVideoStarted. A component type not listed leaves the result false.
     */
    public boolean isComponentStarted(MeetSession.ComponentType component) {
        if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get component status because of invalid session");
            return false;
        } else if (this.liveSession == null) {
            return false;
        } else {
            boolean isComponentStarted = false;
            switch (component) {
                case Chat:
                    isComponentStarted = this.liveSession.isChatLoaded();
                    break;
                case Audio:
                    isComponentStarted = this.liveSession.hasActiveShare();
                    break;
                case Video:
                    isComponentStarted = this.liveSession.isOtherVideoStarted();
                    break;
                case TalvaVia:
                    isComponentStarted = this.liveSession.isTalvaVia();
                    break;
                case ScreenShare:
                    isComponentStarted = this.liveSession.isScreenShareActive();
                    break;
                case CoBrowse:
                    isComponentStarted = this.liveSession.isCoBrowseActive();
            }

            Log.d("MxSessionProvider", "isComponentStarted type = {} isStarted = {}", component, isComponentStarted);
            this.postServerLog("MxSessionCoreImpl", "isComponentStarted type=" + component + "\uff0c isStarted=" + isComponentStarted);
            return isComponentStarted;
        }
    }

    /**
     * Same guard pattern as the other joins, with code 769 when a TalvaVia provider already
     * exists. The provider is initialised and then joins the existing share. On success the caller
     * receives the provider itself.
     */
    public void joinTalvaVia(TalvaVia.Listener listener, final MeetCallback<TalvaVia> callback) throws Exception {
        this.postServerLog("MxSessionCoreImpl", "joinTalvaVia mSessionValid=" + this.sessionValid);
        SessionGuard.checkInitialized();
        Log.i("MxSessionProvider", "joinTalvaVia listener=" + listener);
        if (callback != null && listener != null) {
            if (!this.sessionValid) {
                callback.onFailed(MeetErrors.fromCode(259));
                Log.e("MxSessionProvider", "Join file presenting failed because of invalid session");
            } else if (this.talvaViaProvider != null) {
                callback.onFailed(MeetErrors.fromCode(769));
            } else {
                this.talvaViaProvider = new TalvaViaProviderImpl(this.context, this.sdk, this.liveSession);
                this.providers.add(this.talvaViaProvider);
                // On stop, onTalvaViaStopped resets the provider so a later join can proceed.
                this.talvaViaProvider.setStopListener(() -> this.onTalvaViaStopped());
                this.talvaViaProvider.init();
                this.talvaViaProvider.joinShare(listener, new MeetCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        callback.onCompleted(SessionProvider.this.talvaViaProvider);
                        Log.i("MxSessionProvider", "JoinTalvaVia successfully");
                        SessionProvider.this.postServerLog("MxSessionProvider", "JoinTalvaVia successfully");
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        SessionProvider.this.resetTalvaViaProvider();
                        callback.onFailed(error);
                        SessionProvider.this.postServerLog("MxSessionProvider", "Failed to join File presenting and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                        Log.e("MxSessionProvider", "Failed to join File presenting and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                    }
                });
            }
        } else {
            throw new Exception("Callback and listen can not be null while join component!");
        }
    }

    /**
     * Returns the interactor's user board, not the chat provider field.
     */
    public UserBinder getChatProvider() {
        return this.liveSession != null ? this.liveSession.getUserBoard() : null;
    }

    /**
     * An invalid session gives an empty string, while a valid session with no interactor gives
     * null. Callers therefore need to handle both.
     */
    public String getSessionId() {
        if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get Session Id failed because of invalid session");
            return "";
        } else {
            return this.liveSession != null ? this.liveSession.getSessionId() : null;
        }
    }

    /**
     * Maps the interactor's status through recordingStatusOf. Without a valid session or
     * interactor it returns None.
     */
    public MeetSession.RecordingState getRecordingStatus() {
        if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get recording status failed because of invalid session");
            return MeetSession.RecordingState.None;
        } else {
            return this.liveSession == null ? MeetSession.RecordingState.None : this.recordingStatusOf(this.liveSession.getRecordingStatus());
        }
    }

    /**
     * Returns the finer-grained state with PAUSED and RESUMED kept distinct. STOPPED is the
     * fallback.
     */
    public MeetParams.RecordingState getRecordingState() {
        if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get recording status failed because of invalid session");
            return MeetParams.RecordingState.STOPPED;
        } else {
            return this.liveSession == null ? MeetParams.RecordingState.STOPPED : MeetParams.RecordingState.fromValue(this.liveSession.getRecordingStatus());
        }
    }

    /**
     * Delegates to the interactor's isLocked value; false without an interactor.
     */
    public boolean isRecordingPaused() {
        return this.liveSession != null ? this.liveSession.isLocked() : false;
    }

    /**
     * Delegates to the interactor's isPresenter value.
     */
    public boolean isHostRecording() {
        return this.liveSession == null ? false : this.liveSession.isPresenter();
    }

    public boolean isRecordingEnabled() {
        return this.liveSession == null ? false : this.liveSession.isRecordingEnabled();
    }

    public boolean isNotInSession() {
        return !this.isJoined();
    }

    /**
     * Returns null both for an invalid session and after cleanup.
     */
    public Participant getMyself() {
        if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get myself failed because of invalid session");
            return null;
        } else {
            return this.liveSession == null ? null : this.liveSession.getMyRoster();
        }
    }

    public Participant getHostRoster() {
        if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get host roster failed because of invalid session");
            return null;
        } else {
            return this.liveSession == null ? null : this.liveSession.getHostRoster();
        }
    }

    /**
     * Returns the presenter roster, cast to SessionParticipant, with no sessionValid check.
     */
    public SessionParticipant getHostLiveSession() {
        return this.liveSession == null ? null : (SessionParticipant) this.liveSession.getPresenterRoster();
    }

    public ScreenShareProvider getScreenShareProvider() {
        Log.i("MxSessionProvider", "getScreenShareProvider mSShareProvider=" + this.screenShareProvider);
        return this.screenShareProvider;
    }

    public Bitmap getScreenShareBitmap() {
        return this.screenShareProvider != null ? this.screenShareProvider.getBitmap() : null;
    }

    public TalvaViaProviderImpl getTalvaViaProvider() {
        return this.talvaViaProvider;
    }

    public void setPresenterListener(MeetParams.PresenterListener listener) {
        this.presenterListener = listener;
    }

    /**
     * Reads the "telephone_conf" config value for the session's binder and parses it as JSON with
     * a "numbers" array. Each entry becomes an ElementRef: is_default goes to the flag, location
     * to the element id and number to the page id. For example, an array with two entries, the
     * second lacking "number", yields one ElementRef, because getString throws and the catch keeps
     * what was already added.
     */
    public List<ElementRef> getTelephonyCallinNumbers() {
        this.postServerLog("MxSessionCoreImpl", "getTelephonyCallinNumbers mSessionValid=" + this.sessionValid);
        if (!this.sessionValid) {
            Log.e("MxSessionProvider", "Get phone number info failed because of invalid session");
            return new ArrayList<>();
        } else {
            List<ElementRef> numbersList = new ArrayList<>();
            if (this.liveSession == null) {
                Log.e("MxSessionProvider", "getNumbersInfo: the mLiveSession is invalid!");
                return numbersList;
            } else {
                String jsonStringPhoneNumbers = this.sdk.getConfigValue(this.liveSession.getBinderId(), null, "telephone_conf");
                Log.i("MxSessionProvider", "jsonStringPhoneNumbers = " + jsonStringPhoneNumbers);
                this.postServerLog("MxSessionCoreImpl", "getTelephonyCallinNumbers jsonStringPhoneNumbers=" + jsonStringPhoneNumbers);
                // A missing or empty config value returns an empty list.
                if (!TextUtils.isEmpty(jsonStringPhoneNumbers)) {
                    try {
                        JSONObject numbersInfo = new JSONObject(jsonStringPhoneNumbers);
                        JSONArray jsonArrayPhoneNumbers = numbersInfo.getJSONArray("numbers");

                        for (int i = 0; i < jsonArrayPhoneNumbers.length(); ++i) {
                            ElementRef numberInfo = new ElementRef();
                            JSONObject jsonObject = jsonArrayPhoneNumbers.optJSONObject(i);
                            // optBoolean and optString default to false and an empty string when
                            // the key is absent; only "number" is mandatory.
                            boolean isDefault = jsonObject.optBoolean("is_default");
                            String location = jsonObject.optString("location");
                            String number = jsonObject.getString("number");
                            numberInfo.setFlag(isDefault);
                            numberInfo.setElementId(location);
                            numberInfo.setPageId(number);
                            numbersList.add(numberInfo);
                        }
                    } catch (JSONException e) {
                        Log.w("MxSessionProvider", "", e);
                        Log.e("MxSessionProvider", "getNumbersInfo: the mLiveSession is invalid!");
                    }
                }

                return numbersList;
            }
        }
    }

    /**
     * Logs every call; the comparison only skips an assignment that would change nothing.
     */
    public void setOnceJoinedAudio(boolean isOnceJoined) {
        Log.d("MxSessionProvider", "setOnceJoinedAudio: onceJoined={}", isOnceJoined);
        if (this.onceJoinedAudio != isOnceJoined) {
            this.onceJoinedAudio = isOnceJoined;
        }

    }

    public boolean isOnceJoinedAudio() {
        return this.onceJoinedAudio;
    }

    public void setOnceJoinedVideo(boolean isOnceJoined) {
        Log.d("MxSessionProvider", "setOnceJoinedVideo: onceJoined={}", isOnceJoined);
        if (this.onceJoinedVideo != isOnceJoined) {
            this.onceJoinedVideo = isOnceJoined;
        }

    }

    public boolean isOnceJoinedVideo() {
        return this.onceJoinedVideo;
    }

    /**
     * Returns the interactor's topic, or an empty string after cleanup.
     */
    public String getSessionKey() {
        return this.liveSession != null ? this.liveSession.getTopic() : "";
    }

    public void setSessionLifecycleListener(MeetParams.SessionLifecycleListener listener) {
        this.sessionLifecycleListener = listener;
    }

    public void setSessionTimeListener(MeetParams.SessionTimeListener listener) {
        this.sessionTimeListener = listener;
    }

    /**
     * The only way sessionValid becomes true; every guarded operation depends on the caller
     * invoking this.
     */
    public void setSessionValid(boolean isSessionValid) {
        this.sessionValid = isSessionValid;
    }

    /**
     * Without an interactor, the message is dropped and a local error is logged instead.
     */
    public void postServerLog(String tag, String message) {
        if (this.liveSession != null) {
            this.liveSession.postServerLog(tag, message);
        } else {
            Log.e("MxSessionProvider", "postServerLog fail to post server log because of mLiveSessionInteractor is null!");
        }

    }

    /**
     * Fire-and-forget: the result is only logged, and nothing is sent when no audio provider
     * exists.
     */
    public void sendDtmfCode(char code) {
        Log.i("MxSessionProvider", "sendDtmfCode: code={}", code);
        if (this.audioProvider != null) {
            this.audioProvider.sendDtmf(code, new MeetCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i("MxSessionProvider", "sendDTMF: completed");
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e("MxSessionProvider", "sendDTMF: error={}", error);
                }
            });
        } else {
            Log.w("MxSessionProvider", "sendDtmfCode: audio provider is invalid");
        }

    }

    /**
     * Ignores the level. It dereferences liveSession directly, which holds only while the tracer
     * listener is installed, between initSdk and cleanup.
     */
    private void forwardServerLog(String tag, int level, String message) {
        this.liveSession.postServerLog(tag, message);
    }

    /**
     * Every message is posted to the server. The level then selects the local log: 200 is error,
     * 300 warning, 400 info and 500 debug. Any other value is logged only on the server.
     */
    private void logByLevel(int level, String message) {
        this.postServerLog("MxSessionProvider", message);
        switch (level) {
            case 200:
                Log.e("MxSessionProvider", message);
                break;
            case 300:
                Log.w("MxSessionProvider", message);
                break;
            case 400:
                Log.i("MxSessionProvider", message);
                break;
            case 500:
                Log.d("MxSessionProvider", message);
        }

    }

    /**
     * Posts this user's roster id and host, presenter and guest flags. Called once the session key
     * arrives.
     */
    private void logUserInfo() {
        if (this.liveSession != null) {
            SessionParticipant me = (SessionParticipant) this.liveSession.getMyRoster();
            if (me != null) {
                this.postServerLog("User Info", "rosterId:" + me.getId() + " isHost:" + me.isHost() + " isPresenter:" + me.isPresenter() + " isGuest:" + me.isUnidentified());
            }
        }

    }

    /**
     * Passes the interactor's isLocked value to the client as part of the connect event.
     */
    @Override
    public void onSessionConnected() {
        if (this.sessionCallback != null) {
            this.sessionCallback.onSessionConnected(this.liveSession.isLocked());
        }

    }

    /**
     * The client listener is told first, then each active provider in the order it was registered.
     */
    @Override
    public void onSessionDisconnected() {
        this.postServerLog("MxSessionProvider", "onSessionDisconnected ");
        if (this.sessionCallback != null) {
            this.sessionCallback.onSessionDisconnected(this);
        }

        for (ShareListener listener : this.providers) {
            listener.onSessionDisconnected();
        }

    }

    @Override
    public void onSessionReconnected() {
        this.postServerLog("MxSessionProvider", "onSessionReconnected ");
        if (this.sessionCallback != null) {
            this.sessionCallback.onSessionReconnected(this);
        }

        for (ShareListener component : this.providers) {
            component.onSessionReconnected();
        }

    }

    /**
     * Besides fanning out to the client and the providers, a reconnect timeout also counts as the
     * session finishing for the time listener.
     */
    @Override
    public void onSessionReconnectingTimeout() {
        this.postServerLog("MxSessionProvider", "onSessionReconnectingTimeout ");
        if (this.sessionCallback != null) {
            this.sessionCallback.onSessionReconnectingTimeout(this);
        }

        for (ShareListener component : this.providers) {
            component.onSessionReconnectingTimeout();
        }

        if (this.sessionTimeListener != null) {
            this.sessionTimeListener.onSessionFinished();
        }

    }

    /**
     * Shared ending path for quit and end. The time listener is notified before the caller's
     * callback completes.
     */
    private void notifySessionEnded(MeetCallback<Void> callback) {
        if (this.sessionTimeListener != null) {
            this.sessionTimeListener.onSessionFinished();
        }

        if (callback != null) {
            callback.onCompleted(null);
        }

    }

    /**
     * Only the first update reaches the lifecycle listener; meetInfoUpdated is reset only by
     * initSdk.
     */
    @Override
    public void onSessionUpdated() {
        this.postServerLog("MxSessionProvider", "onSessionUpdated mIsMeetInfoUpdated=" + this.meetInfoUpdated);
        Log.w("MxSessionProvider", "onSessionUpdated");
        if (this.sessionLifecycleListener != null && !this.meetInfoUpdated) {
            this.sessionLifecycleListener.onSessionUpdated(this);
            this.meetInfoUpdated = true;
        }

    }

    /**
     * Skipped entirely after quitSession or endSession has set forcedEnd, because those paths
     * already notified through notifySessionEnded.
     */
    @Override
    public void onSessionEnded() {
        Log.w("MxSessionProvider", "onSessionEnded");
        this.postServerLog("MxSessionProvider", "onSessionEnded ");
        if (!this.forcedEnd) {
            if (this.sessionCallback != null) {
                this.sessionCallback.onSessionEnded(this);
            }

            if (this.sessionTimeListener != null) {
                this.sessionTimeListener.onSessionFinished();
            }
        }

    }

    @Override
    public void onSessionExpired() {
        Log.w("MxSessionProvider", "onSessionExpired");
        this.postServerLog("MxSessionProvider", "onSessionExpired ");
        if (this.sessionLifecycleListener != null) {
            this.sessionLifecycleListener.onSessionExpired(this);
        }

    }

    /**
     * Passes the elapsed seconds through unchanged.
     */
    @Override
    public void onSessionTimeElapsed(long timeInSeconds) {
        this.postServerLog("MxSessionProvider", "onSessionTimeElapsed timeInSeconds=" + timeInSeconds);
        if (this.sessionLifecycleListener != null) {
            this.sessionLifecycleListener.onSessionTimeElapsed(this, timeInSeconds);
        }

    }

    /**
     * The roster's audio status is refreshed from the audio provider before the client sees the
     * new participant. A null roster is still forwarded.
     */
    @Override
    public void onRosterEnter(Participant roster) {
        this.postServerLog("MxSessionProvider", "onRosterEnter participant=" + (roster != null ? roster.toDebugString() : null));
        Log.d("MxSessionProvider", "onRosterEnter participant=" + roster);
        if (roster != null) {
            this.updateVoipStatus((SessionParticipant) roster);
        }

        if (this.sessionCallback != null) {
            this.sessionCallback.onParticipantJoined(this, roster);
        }

    }

    /**
     * Also called internally after audio roster changes and when VoIP leaves, so each of those
     * paths recomputes the mute status before notifying.
     */
    @Override
    public void onRosterUpdate(Participant roster) {
        this.postServerLog("MxSessionProvider", "onRosterUpdate participant=" + (roster != null ? roster.toDebugString() : null));
        Log.d("MxSessionProvider", "onRosterUpdate participant=" + roster);
        if (roster != null) {
            this.updateVoipStatus((SessionParticipant) roster);
        }

        if (this.sessionCallback != null) {
            this.sessionCallback.onParticipantUpdated(this, roster);
        }

    }

    /**
     * No audio status refresh here; the participant is forwarded as received.
     */
    @Override
    public void onRosterLeft(Participant roster) {
        this.postServerLog("MxSessionProvider", "onRosterLeft participant=" + (roster != null ? roster.toDebugString() : null));
        Log.d("MxSessionProvider", "onRosterLeft participant=" + roster);
        if (this.sessionCallback != null) {
            this.sessionCallback.onParticipantLeft(this, roster);
        }

    }

    /**
     * Converts the raw state with recordingStatusOf before notifying.
     */
    @Override
    public void onSessionRecordStateChanged(int state) {
        this.postServerLog("MxSessionProvider", "onSessionRecordStateChanged state=" + state);
        if (this.sessionCallback != null) {
            this.sessionCallback.onRecordingStatusChanged(this, this.recordingStatusOf(state));
        }

    }

    /**
     * A co-browse stop also drops the local co-browse provider. sessionCallback is used without a
     * null check, so joinSession must have installed it.
     */
    @Override
    public void onComponentStopped(MeetSession.ComponentType component) {
        if (component == MeetSession.ComponentType.CoBrowse) {
            this.resetCoBrowseProvider();
        }

        this.sessionCallback.onComponentStopped(this, component);
    }

    /**
     * Reports a started component only when no local provider of that type exists, so components
     * this side started itself are not echoed back. Separately, if a TalvaVia provider is active
     * and the share actor is someone else, the local TalvaVia share is stopped and reset, and the
     * event is reported anyway. For example, if another user starts a screen share while this side
     * runs TalvaVia, the screen-share provider is null, so the event is reported and TalvaVia is
     * stopped.
     */
    @Override
    public void onComponentStarted(MeetSession.ComponentType component) {
        Participant me = this.liveSession.getMyRoster();
        String actionRosterId = this.liveSession.getShareActorId();
        // TextUtils.equals treats two null values as equal, so a missing actor id and a null own
        // id would count as this user.
        boolean isMyself = TextUtils.equals(me.getId(), actionRosterId);
        Log.d("MxSessionProvider", "onComponentStarted actionRosterId = {} isMyself = {}", actionRosterId, isMyself);
        boolean shouldCallback = false;
        switch (component) {
            case ScreenShare:
                shouldCallback = this.screenShareProvider == null;
                break;
            case Audio:
                shouldCallback = this.audioProvider == null;
                break;
            case Video:
                shouldCallback = this.videoProvider == null;
                break;
            case Chat:
                shouldCallback = this.chatProvider == null;
                break;
            case CoBrowse:
                shouldCallback = this.coBrowseProvider == null;
                break;
            case TalvaVia:
                shouldCallback = this.talvaViaProvider == null;
        }

        if (this.talvaViaProvider != null && !isMyself) {
            Log.d("MxSessionProvider", "onComponentStarted: not start by me, stop it.");
            this.talvaViaProvider.stopShare();
            this.resetTalvaViaProvider();
            shouldCallback = true;
        }

        if (this.sessionCallback != null && shouldCallback) {
            this.sessionCallback.onComponentStarted(this, component);
        }

    }

    /**
     * Besides notifying the presenter listener, an active TalvaVia provider refreshes its sharing
     * fragment.
     */
    @Override
    public void onPresenterGained() {
        this.postServerLog("MxSessionProvider", "onPresenterChanged ");
        if (this.presenterListener != null) {
            this.presenterListener.onPresenterGained();
        }

        if (this.talvaViaProvider != null) {
            this.talvaViaProvider.refreshSharingFragment();
        }

    }

    @Override
    public void onPresenterLost() {
        this.postServerLog("MxSessionProvider", "onPresenterChanged ");
        if (this.presenterListener != null) {
            this.presenterListener.onPresenterLost();
        }

    }

    @Override
    public LiveSessionInteractor getLiveSession() {
        return this.liveSession;
    }

    /**
     * Completes the pending start or join callback with the key, then clears it so the callback
     * fires once. User info is logged on every key received.
     */
    @Override
    public void onSessionKeyReceived(String sessionKey) {
        if (this.sessionStartCallback != null) {
            this.sessionStartCallback.onCompleted(sessionKey);
            this.sessionStartCallback = null;
        }

        this.logUserInfo();
    }

    /**
     * With an audio provider, the roster takes its mute state from the provider by roster id;
     * without one, the status is set to null, which marks the participant as having no audio.
     */
    private void updateVoipStatus(SessionParticipant roster) {
        Log.d("MxSessionProvider", "updateVoipStatusFromComponent according to mAudioProvider=" + this.audioProvider);
        if (this.audioProvider != null) {
            Participant.MuteState newStatus = this.audioProvider.getMuteState(roster.getId());
            this.postServerLog("MxSessionProvider", "updateVoipStatusFromComponent newStatus=" + newStatus);
            roster.updateAudioComponentStatus(newStatus);
        } else {
            roster.updateAudioComponentStatus(null);
        }

    }

    /**
     * The reset must come before the roster update, so that updateVoipStatus finds no provider and
     * clears this user's audio status. If getMyself returns null because the session is invalid,
     * only the notification is sent.
     */
    private void onVoipLeft(Voip voip) {
        this.postServerLog("MxSessionProvider", "onVoipLeft");
        this.resetVoipProvider();
        this.onRosterUpdate(this.getMyself());
    }

    private void onVideoLeft(Video video) {
        this.postServerLog("MxSessionProvider", "onVideoLeft");
        this.resetVideoProvider();
    }

    private void onChatStopped() {
        this.resetChatProvider();
    }

    /**
     * Stop handler used for shares begun through startScreenShare; the cleanup is the same as for
     * joined shares.
     */
    private void onScreenShareStopRequested() {
        Log.w("MxSessionProvider", "onScreenShareStopped");
        this.postServerLog("MxSessionProvider", "onScreenShareStopped");
        this.resetScreenShareProvider();
    }

    /**
     * Stop handler used for shares joined through joinScreenShare.
     */
    private void onScreenShareStoppedInternal() {
        Log.w("MxSessionProvider", "onScreenShareStopped");
        this.postServerLog("MxSessionProvider", "onScreenShareStopped");
        this.resetScreenShareProvider();
    }

    private void onTalvaViaStopped() {
        Log.w("MxSessionProvider", "onTalvaViaStopped");
        this.resetTalvaViaProvider();
    }

    /**
     * Asynchronous co-browse error after joinCoBrowse. The provider is reset before the listener
     * is told, so the listener may start a new join at once.
     */
    private void onJoinCoBrowseFailed(CoBrowse.ErrorListener listener, MeetError error) {
        this.resetCoBrowseProvider();
        listener.onFailed(error);
    }

    /**
     * Same handling for errors raised by a co-browse begun with startCoBrowse.
     */
    private void onJoinCoBrowseFailedInternal(CoBrowse.ErrorListener listener, MeetError error) {
        this.resetCoBrowseProvider();
        listener.onFailed(error);
    }

    /**
     * Sends the numeric value of the target state to the session's binder under a fresh UUID
     * request id. There is no local check that the transition is valid.
     */
    private void setRecordingState(MeetParams.RecordingState state, MeetCallback<Void> callback) {
        Request request = new Request("SET_RECORDING_STATE");
        request.setObjectId(this.liveSession.getBinderId());
        request.setRequestId(UUID.randomUUID().toString());
        request.put("state", state.getValue());
        this.sdk.sendRequest(request, (response, requestId) -> onSetRecordingStateResult(callback, state, response, requestId));
    }

    /**
     * On success, the caller is completed first. Then, if a co-browse provider is active and the
     * interactor reports recording enabled, STARTED and RESUMED resume its recording while PAUSED
     * and STOPPED pause it. An ERROR response reports code 1795 with the server's message. A
     * status that is neither success nor ERROR calls nothing.
     */
    private void onSetRecordingStateResult(MeetCallback<Void> callback, MeetParams.RecordingState state, ApiResponse response, String requestId) {
        if (response.isSuccess()) {
            if (callback != null) {
                callback.onCompleted(null);
            }

            if (this.coBrowseProvider != null && this.isRecordingEnabled()) {
                switch (state) {
                    case STARTED:
                    case RESUMED:
                        this.coBrowseProvider.resumeRecording(null);
                        break;
                    case PAUSED:
                    case STOPPED:
                        this.coBrowseProvider.pauseRecording(null);
                }
            }
        } else if (response.getStatus() == ApiResponse.ResponseStatus.ERROR) {
            this.postServerLog("MxSessionCoreImpl", "setRecordingState failed with response=" + response);
            Log.e("MxSessionProvider", "Failed to set recording status and error code is " + response.getErrorCode() + ", error message is " + response.getErrorMessage());
            if (callback != null) {
                callback.onFailed(MeetErrors.fromCodeAndMessage(1795, response.getErrorMessage()));
            } else {
                Log.e("MxSessionProvider", "setRecordingState failed. response=" + response);
            }
        }

    }

    /**
     * Each reset method uses the same order: unregister from providers, call the provider's
     * cleanup, then clear the field. A null field makes the call a no-op, so resetting twice is
     * harmless.
     */
    private void resetScreenShareProvider() {
        Log.i("MxSessionProvider", "resetScreenShareProvider mSShareProvider=" + this.screenShareProvider);
        if (this.screenShareProvider != null) {
            this.providers.remove(this.screenShareProvider);
            this.screenShareProvider.cleanup();
            this.screenShareProvider = null;
        }

    }

    private void resetTalvaViaProvider() {
        Log.i("MxSessionProvider", "resetFileShareProvider mTalvaViaProvider=" + this.talvaViaProvider);
        if (this.talvaViaProvider != null) {
            this.providers.remove(this.talvaViaProvider);
            this.talvaViaProvider.cleanup();
            this.talvaViaProvider = null;
        }

    }

    private void resetVideoProvider() {
        Log.i("MxSessionProvider", "resetVideoProvider mVideoProvider=" + this.videoProvider);
        if (this.videoProvider != null) {
            this.providers.remove(this.videoProvider);
            this.videoProvider.cleanup();
            this.videoProvider = null;
        }

    }

    private void resetCoBrowseProvider() {
        Log.d("MxSessionProvider", "resetCoBrowseProvider mCoBrowseProvider=" + this.coBrowseProvider);
        if (this.coBrowseProvider != null) {
            this.providers.remove(this.coBrowseProvider);
            this.coBrowseProvider.cleanup();
            this.coBrowseProvider = null;
        }

    }

    /**
     * Unlike the other resets, this one also posts a server log, and it does so before the null
     * check.
     */
    private void resetVoipProvider() {
        Log.w("MxSessionProvider", "resetVoipProvider mAudioProvider=" + this.audioProvider);
        this.postServerLog("MxSessionProvider", "resetVoipProvider mAudioProvider=" + this.audioProvider);
        if (this.audioProvider != null) {
            this.providers.remove(this.audioProvider);
            this.audioProvider.cleanup();
            this.audioProvider = null;
        }

    }

    private void resetChatProvider() {
        if (this.chatProvider != null) {
            this.providers.remove(this.chatProvider);
            this.chatProvider.cleanup();
            this.chatProvider = null;
        }

    }

    /**
     * Asks each active provider to quit, in the order chat, audio, video, screen share, TalvaVia,
     * co-browse, without waiting for results. Only the co-browse provider is also cleaned up here.
     * The providers list is emptied at the end, so no session events reach the quitting providers.
     */
    private void quitComponents() {
        this.postServerLog("MxSessionProvider", "quitComponents");
        if (this.chatProvider != null) {
            this.chatProvider.quitChat(null);
            this.chatProvider = null;
        }

        if (this.audioProvider != null) {
            this.audioProvider.quitAudio(null);
            this.audioProvider = null;
        }

        if (this.videoProvider != null) {
            this.videoProvider.quitVideo(null);
            this.videoProvider = null;
        }

        if (this.screenShareProvider != null) {
            this.screenShareProvider.quitShare(null);
            this.screenShareProvider = null;
        }

        if (this.talvaViaProvider != null) {
            this.talvaViaProvider.quitShare(null);
            this.talvaViaProvider = null;
        }

        if (this.coBrowseProvider != null) {
            this.coBrowseProvider.quit(null);
            this.coBrowseProvider.cleanup();
            this.coBrowseProvider = null;
        }

        this.providers.clear();
        this.chatProvider = null;
        this.audioProvider = null;
        this.videoProvider = null;
        this.talvaViaProvider = null;
    }

    /**
     * Called from cleanup; fully resets every provider in the order video, chat, audio, screen
     * share, TalvaVia, co-browse.
     */
    private void clearComponents() {
        Log.w("MxSessionProvider", "clearComponentsBeforeFinish");
        this.postServerLog("MxSessionProvider", "clearComponentsBeforeFinish ");
        this.resetVideoProvider();
        this.resetChatProvider();
        this.resetVoipProvider();
        this.resetScreenShareProvider();
        this.resetTalvaViaProvider();
        this.resetCoBrowseProvider();
    }
}
