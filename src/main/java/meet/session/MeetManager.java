/*
 * Implements the meet manager on one LiveSessionInteractor per meet. Start and join build a fresh
 * interactor and store it in session, with its key, only on success. Leaving, ending, server-side
 * end and expiry all pass through closeSession, which drops the interactor, chat, audio, mute
 * list, video, share and recording state. Many other methods answer from the stored session, or
 * fail their callback with ERROR_NO_SESSION when there is none. Audio, video, share and mute calls
 * only update fields here and post roster or share events on MeetEventBus; calls with one peer go
 * to the call service.
 */
package meet.session;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.AudioProvider;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.Roster;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.audio.AudioFocusHelper;
import app.callback.BooleanCallback;
import app.interactor.AppContext;
import app.core.UserModel;
import app.interactor.LiveSessionInteractor;
import app.meet3.MeetSession;
import app.interactor.LiveSessionInteractorImpl;
import app.interactor.ResultCallback;
import app.meet.MeetServiceOptions;
import app.model2.ElementRef;
import app.model2.SessionParticipant;
import app.model2.UserBinder;
import app.network.SdkClient;
import app.request.ChatSearchRequest;
import app.workflow.ServiceLocator;
import calls.CallListener;
import feed.FeedContract;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

/**
 * The meetings of the app on the live session interactor: starting, joining, leaving and ending a
 * meet, inviting to it and asking its state go to the SDK client as their requests. Creating it
 * makes it the instance LiveMeetManager.getInstance returns.
 * A call with one peer is a meet started (or joined) as a call, through the call service
 * (app.call.CallServiceImpl). Incoming rings belong to the device's audio/video engine, which this
 * build does not hold: nothing rings.
 */
public class MeetManager extends LiveMeetManager
        implements LiveSessionInteractor.SessionStateListener, LiveSessionInteractor.ParticipantListener {
    private static final String TAG = "MeetManager";
    /** "Component initialization failed", the code of what needs the engine this build lacks. */
    public static final int ERROR_NO_ENGINE = 261;
    /** "Already in one session, end or leave the session firstly". */
    public static final int ERROR_IN_SESSION = 258;
    /** The request needs a running meet and none runs. */
    public static final int ERROR_NO_SESSION = 404;

    /**
     * Handed to every new interactor, and used for the meet status query and the meet chat.
     */
    private final SdkClient client;
    /** The calls: a meet started as a call with one peer, or the joining of one. */
    private final MeetServiceOptions calls = new app.call.CallServiceImpl();
    /**
     * The running meet's interactor. It is null before a start or join succeeds and again after
     * closeSession.
     */
    private LiveSessionInteractor session;
    /**
     * The key the successful start or join returned. Together with session it decides isInMeet.
     */
    private String sessionKey;
    /**
     * Set by setMeetFlags or updateMeetFlags. closeSession leaves it, so it outlives a meet;
     * resetVideoOnFlag only clears its videoOn.
     */
    private MeetServiceOptions.MeetOptions.Builder flags;
    /** The meeting engine's state of the running meet: local audio, muted peers, video and share. */
    private AudioProvider audioProvider;
    /**
     * Created by joinAudioWithVoip2, and stopped and dropped by leaveAudio.
     */
    private AudioFocusHelper audioHelper;
    /**
     * Peers muted through mutePeers or muteAll, each at most once. unmutePeers removes them and
     * closeSession empties the list.
     */
    private final List<Roster> mutedPeers = new ArrayList<>();
    /**
     * Set by joinVideo or turnOnMyVideoById; cleared by quitVideo and closeSession.
     */
    private boolean videoJoined;
    /**
     * Turned on only by turnOnMyVideoById. The audio focus helper is told !videoOn whenever mute
     * changes.
     */
    private boolean videoOn;
    /** What the user shares now ("screen", "file", "video", ...), or null. */
    private String shareType;
    /**
     * Built by startCoBrowse; getCoBrowseProvider returns it only while shareType is "cobrowse".
     */
    private com.belrazo.meetsdk.CoBrowse coBrowse;
    /**
     * Created lazily by getChatProvider for the meet's binder and released by closeSession.
     */
    private com.belrazo.meetsdk.MeetChat chat;
    /**
     * Null means no recording. It is set only while a session exists and cleared by closeSession.
     */
    private MeetParams.RecordingStatus recordingStatus;
    /**
     * Copied from the params of the last scheduled start; closeSession keeps it.
     */
    private boolean autoRecording;
    private int chatMessageCount;
    private boolean screenShareHidden;
    private boolean wakeWhenForeground;
    private boolean speakerOn;

    /**
     * One client serves every interactor this manager creates, the status query and the chat.
     */
    public MeetManager(SdkClient client) {
        this.client = client;
    }

    public MeetManager() {
        // Falls back to the client the service locator holds.
        this(ServiceLocator.getSdkClient());
    }

    /** An engine error with this code and message (also the chat stand-in's). */
    public static MeetError error(final int code, final String message) {
        // A fixed-value MeetError; for example, error(404, "Not in a meet") answers getCode with
        // 404.
        return new MeetError() {
            @Override
            public int getCode() {
                return code;
            }

            @Override
            public String getMessage() {
                return message;
            }
        };
    }

    /** A new interactor for each meet, so that one meet's state never leaks into the next. */
    private LiveSessionInteractor newSession() {
        LiveSessionInteractor interactor = new LiveSessionInteractorImpl();
        // This manager is registered as both listeners, so the interactor reports session end,
        // expiry and roster changes back here.
        interactor.init(client, this, this);
        return interactor;
    }

    /**
     * The join result handler. It stores the interactor, key and meet binder only on success, then
     * tells the listener.
     */
    private ResultCallback<String> joined(final LiveSessionInteractor interactor, final MeetJoinListener listener) {
        return new ResultCallback<String>() {
            @Override
            public void onSuccess(String key) {
                session = interactor;
                sessionKey = key;
                meet.MeetSessionHolder.activeMeet = interactor.getUserBoard();
                if (listener != null) {
                    listener.onJoined(key);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                // A failed join leaves session and sessionKey untouched; only the unused
                // interactor is cleaned up.
                interactor.cleanup();
                if (listener != null) {
                    listener.onJoinFailed(errorCode, message);
                }
            }
        };
    }

    /**
     * Shared by joinMeet, joinMeetWithKey and joinAnonymousMeet, which pass null for what they
     * lack. For example, joinMeetWithKey puts its pass code in the password slot.
     */
    private void join(String key, String name, String email, String password, MeetJoinListener listener) {
        // A second join while in a meet fails at once with ERROR_IN_SESSION, before any interactor
        // is created.
        if (isInMeet()) {
            if (listener != null) {
                listener.onJoinFailed(ERROR_IN_SESSION, "Already in a meet");
            }
            return;
        }
        LiveSessionInteractor interactor = newSession();
        interactor.joinMeet(key, name, email, password, joined(interactor, listener));
    }

    /**
     * Mirrors join for starting, with the same ERROR_IN_SESSION guard and the same
     * store-on-success rule.
     */
    private void start(MeetParams.StartMeetParams params, final MeetStartListener listener) {
        if (isInMeet()) {
            if (listener != null) {
                listener.onStartFailed(ERROR_IN_SESSION, "Already in a meet");
            }
            return;
        }
        final LiveSessionInteractor interactor = newSession();
        interactor.startMeet(params, new ResultCallback<String>() {
            @Override
            public void onSuccess(String key) {
                // The session is stored before the listener runs, so startMeet's wrapper can
                // invite through it inside onStarted.
                session = interactor;
                sessionKey = key;
                meet.MeetSessionHolder.activeMeet = interactor.getUserBoard();
                if (listener != null) {
                    listener.onStarted(key);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                interactor.cleanup();
                if (listener != null) {
                    listener.onStartFailed(errorCode, message);
                }
            }
        });
    }

    /** Drops the meet once it is left or ended. */
    private void closeSession() {
        // The interactor is cleaned up before the reference is dropped, so it stops reporting to
        // this manager.
        if (session != null) {
            session.cleanup();
        }
        session = null;
        sessionKey = null;
        if (chat != null) {
            chat.release();
        }
        chat = null;
        meet.MeetSessionHolder.activeMeet = null;
        // leaveAudio drops the audio provider and stops the audio helper. The fields reset below
        // return the manager to its state outside a meet.
        leaveAudio(null);
        mutedPeers.clear();
        videoJoined = false;
        videoOn = false;
        shareType = null;
        recordingStatus = null;
        chatMessageCount = 0;
        resetFlag = false;
    }

    /**
     * Adapts a Boolean result to a MeetCallback. Any success, whatever the Boolean says, closes
     * the session and completes. A failure leaves the meet in place and only reports the error.
     */
    private ResultCallback<Boolean> closed(final MeetCallback<Void> callback) {
        return new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean done) {
                closeSession();
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (callback != null) {
                    callback.onFailed(error(errorCode, message));
                }
            }
        };
    }

    @Override
    public boolean isInMeet() {
        // Needs both the interactor and a non-empty key; a session stored with an empty key counts
        // as not in a meet.
        return session != null && !TextUtils.isEmpty(sessionKey);
    }

    @Override
    public boolean isRinging() {
        // Rings arrive through the audio/video engine, which this build does not hold.
        return false;
    }

    @Override
    public void startAudioCallNow(String topic, UserModel peer, MeetServiceOptions.MeetOptions options,
                                  BooleanCallback<CallListener> callback) {
        // Bypasses the session entirely: the call service starts the call with no binder (null),
        // and the callback comes from there.
        calls.startCall(null, peer, topic, options, callback);
    }


    @Override
    public void startMeetFromAccount(String topic, final List<UserModel> users, final boolean notify,
                                     final MeetStartListener listener) {
        // A plain start with only the topic set; everything else keeps the params' defaults.
        MeetParams.StartMeetParams params = new MeetParams.StartMeetParams();
        params.topic = topic;
        startMeet(params, users, notify, listener);
    }

    @Override
    public void startMeet(MeetParams.StartMeetParams params, final List<UserModel> users, final boolean notify,
                          final MeetStartListener listener) {
        // Wraps the caller's listener. The invitation is sent only after a successful start, and
        // only when notify is set and users is non-empty.
        start(params, new MeetStartListener() {
            @Override
            public void onStarted(String meetId) {
                if (notify && users != null && !users.isEmpty()) {
                    List<String> userIds = new ArrayList<>();
                    for (UserModel user : users) {
                        userIds.add(user.getUser().getUserId());
                    }
                    // The invitation runs in the background and its failure is only logged. The
                    // caller's onStarted below does not wait for it.
                    session.inviteToMeet(null, null, userIds, null, null, null, null, new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.w(TAG, "startMeet: invite failed, code={}, message={}", errorCode, message);
                        }
                    });
                }
                if (listener != null) {
                    listener.onStarted(meetId);
                }
            }

            @Override
            public void onStartFailed(int errorCode, String message) {
                if (listener != null) {
                    listener.onStartFailed(errorCode, message);
                }
            }
        });
    }

    @Override
    public void inviteToMeetFrom(ChatSearchRequest request, String message, final MeetCallback<Void> callback) {
        // Fails with code 274 outside a meet. Only the request's user ids and the message are
        // sent, the message in the slot inviteToMeet names topic.
        if (!isInMeet()) {
            if (callback != null) {
                callback.onFailed(error(274, "Has not joined session"));
            }
            return;
        }
        session.inviteToMeet(null, null, request.getUserIds(), null, null, null, message, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError2(int errorCode, String msg) {
                if (callback != null) {
                    callback.onFailed(error(errorCode, msg));
                }
            }
        });
    }

    @Override
    public String getSessionKey() {
        return sessionKey;
    }

    @Override
    public void leaveOrEndMeet(boolean leave, MeetCallback<Void> callback) {
        // leave true: a LiveSessionInteractorImpl leaves through the server and closes on success.
        // Any other interactor, including none (null is no instance), closes locally at once.
        if (leave) {
            if (session instanceof LiveSessionInteractorImpl) {
                ((LiveSessionInteractorImpl) session).leaveMeet(closed(callback));
            } else {
                closed(callback).onSuccess(Boolean.TRUE);
            }
        } else {
            // leave false lets leaveMeetOrEnd choose between ending and leaving by role.
            leaveMeetOrEnd(callback);
        }
    }

    @Override
    public void leaveMeetOrEnd(MeetCallback<Void> callback) {
        // No session: closes and completes at once. The host ends the meet. Anyone else leaves
        // through leaveOrEndMeet(true), which never calls back here, so the two methods cannot
        // loop.
        if (session == null) {
            closed(callback).onSuccess(Boolean.TRUE);
        } else if (session.isHost()) {
            session.endMeet(closed(callback));
        } else {
            leaveOrEndMeet(true, callback);
        }
    }

    @Override
    public List<Roster> getParticipants() {
        // A fresh empty list outside a meet, never null.
        return session != null ? session.getParticipants() : new ArrayList<Roster>();
    }

    @Override
    public void joinMeet(String key, MeetJoinListener listener, MeetServiceOptions.MeetOptions options) {
        join(key, null, null, null, listener);
    }

    @Override
    public void joinMeetWithKey(String meetId, String passCode, MeetJoinListener listener,
                                MeetServiceOptions.MeetOptions options) {
        join(meetId, null, null, passCode, listener);
    }

    @Override
    public void joinAnonymousMeet(String sessionCode, String name, String email, String password,
                                  MeetJoinListener listener) {
        // The session code serves as the key; name and email identify a guest who is not signed
        // in.
        join(sessionCode, name, email, password, listener);
    }

    @Override
    public void joinAudioCall(FeedContract participant, BooleanCallback<CallListener> callback) {
        // Handled by the call service, like startAudioCallNow, without the meet session.
        calls.joinCall(participant, callback);
    }


    @Override
    public void startScheduledMeetSimple(UserBinder meet, MeetParams.StartMeetParams params, MeetStartListener listener) {
        // Without params, the topic comes from the meet binder. Given params keep their own topic.
        // In both cases the binder is attached.
        if (params == null) {
            params = new MeetParams.StartMeetParams();
            params.topic = meet.getMeetTopic();
        }
        params.userBinder = meet;
        // Recorded before the start runs, so it holds even when the start fails.
        autoRecording = params.autoRecording;
        start(params, listener);
    }

    @Override
    public void getMeetInfo(String key, final ResultCallback<Integer> callback) {
        // A new random request id for each query; without a key the request carries no meet_key.
        Request request = new Request("QUERY_MEET_STATUS_BY_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(key)) {
            request.put("meet_key", key);
        }
        client.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String message) {
                // Unfinished responses are ignored, so the callback runs once, on the final
                // response.
                if (!response.isFinished()) {
                    return;
                }
                ResponseData data = response.getData();
                if (response.isSuccess() && data != null) {
                    // 0 tells the meet has ended; any other status is 1.
                    callback.onSuccess("MEET_ENDED".equals(data.getString("meet_status")) ? 0 : 1);
                } else {
                    // An unsuccessful response, or a successful one without data, goes to onError2
                    // with the response's own code and message.
                    callback.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public boolean isAttendee() {
        // False outside a meet. Inside one, a host or a presenter is not an attendee.
        return session != null && !session.isHost() && !session.isPresenter2();
    }

    @Override
    public void setMeetFlags(MeetServiceOptions.MeetOptions.Builder flags) {
        this.flags = flags;
    }

    /** The mute and video choices last applied to the meet, or null. */
    public MeetServiceOptions.MeetOptions.Builder getMeetFlags() {
        return flags;
    }

    @Override
    public List<ElementRef> getTelephoneNumbers() {
        // the meet binder's "telephone_conf": {"numbers": [{location, number, is_default}]}
        List<ElementRef> numbers = new ArrayList<>();
        // Read from the SDK client's config for the meet binder. Without a session the string is
        // empty and the list stays empty.
        String conf = session != null ? ServiceLocator.getSdkClient().getConfigValue(session.getBinderId(), null, "telephone_conf") : "";
        if (!TextUtils.isEmpty(conf)) {
            try {
                org.json.JSONArray list = new org.json.JSONObject(conf).optJSONArray("numbers");
                // A config without a "numbers" array yields an empty list.
                for (int i = 0; list != null && i < list.length(); i++) {
                    org.json.JSONObject entry = list.getJSONObject(i);
                    ElementRef number = new ElementRef();
                    // ElementRef's fields hold the entry: flag is is_default, elementId is
                    // location and pageId is the number.
                    number.setFlag(entry.optBoolean("is_default"));
                    number.setElementId(entry.optString("location"));
                    // getString throws when "number" is missing. The catch then stops the loop,
                    // and the entries already read are still returned.
                    number.setPageId(entry.getString("number"));
                    numbers.add(number);
                }
            } catch (org.json.JSONException e) {
                Log.w(TAG, "getTelephoneNumbers: " + e);
            }
        }
        return numbers;
    }

    @Override
    public SessionParticipant getMyRoster() {
        // Null outside a meet; the interactor's roster is used as a SessionParticipant.
        return session != null ? (SessionParticipant) session.getMyRoster() : null;
    }

    // LiveSessionInteractor.SessionStateListener

    @Override
    public void onSessionUpdated() {
    }

    @Override
    public void onSessionEnded() {
        Log.i(TAG, "onSessionEnded: meetKey={}", sessionKey);
        // The server ending the meet closes it locally without calling any leave or end callback.
        closeSession();
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onReconnectingTimeout() {
    }

    @Override
    public void onReconnected() {
    }

    @Override
    public void onSessionExpired() {
        // An expired session is dropped the same way as an ended one.
        closeSession();
    }

    @Override
    public void onElapsedTime(long duration) {
    }

    @Override
    public void onSessionReady(String key) {
    }

    @Override
    public void onLockChanged() {
    }

    @Override
    public void onRecordingUpdated(int status) {
    }

    // LiveSessionInteractor.ParticipantListener

    @Override
    public void onHostChanged() {
    }

    @Override
    public void onPresenterChanged() {
    }

    @Override
    public void onParticipantJoined(Roster participant) {
        // The event codes used here are 1025 for joined, 1026 for left and 1027 for updated.
        postRoster(1025, participant);
    }

    @Override
    public void onParticipantLeft(Roster participant) {
        postRoster(1026, participant);
    }

    @Override
    public void onParticipantUpdated(Roster participant) {
        postRoster(1027, participant);
    }

    /** Tells the meet screens (the participant list) that a participant joined, left or changed. */
    private static void postRoster(int code, Roster participant) {
        // The participant rides on the event as a SessionParticipant; the screens read it from
        // there.
        com.belrazo.binder.ui.meet.MeetEventBus.UserEvent event = new com.belrazo.binder.ui.meet.MeetEventBus.UserEvent(code);
        event.user = (SessionParticipant) participant;
        com.belrazo.binder.ui.meet.MeetEventBus.post(event);
    }

    /** The engine mutes or unmutes a participant that is in the meet's VoIP audio. */
    private static void setPeerAudio(Roster peer, Roster.MuteState state) {
        SessionParticipant participant = (SessionParticipant) peer;
        // Participants outside the VoIP channel are neither updated nor announced, although
        // mutePeers and muteAll still list them as muted.
        if (participant != null && participant.isInVoipChannel()) {
            participant.updateAudioComponentStatus(state);
            postRoster(1027, participant);
        }
    }

    /** The engine's report of the user's own VoIP audio: joined muted or not, or left (None). */
    private void setMyAudio(Roster.MuteState state) {
        // Without the user's own roster (outside a meet) nothing is updated and no event is
        // posted.
        SessionParticipant me = getMyRoster();
        if (me != null) {
            me.updateAudioComponentStatus(state);
            postRoster(1027, me);
        }
    }

    @Override
    public void updateMeetFlags(boolean audioOn, boolean videoOn) {
        // Each call replaces any earlier flags with a fresh builder. For example,
        // updateMeetFlags(true, false) gives hasMute true, audioMuted false and videoOn false.
        MeetServiceOptions.MeetOptions.Builder builder = new MeetServiceOptions.MeetOptions.Builder();
        builder.hasMute = true;
        builder.audioMuted = !audioOn;
        builder.videoOn = videoOn;
        setMeetFlags(builder);
    }

    /** The audio of the meet needs the audio/video engine this build lacks, so only the meet starts. */
    @Override
    public void startScheduledMeet(UserBinder meet, String password, boolean audio, MeetStartListener listener) {
        // Passes null params, so the topic comes from the meet binder as in
        // startScheduledMeetSimple.
        startScheduledMeetSimple(meet, null, listener);
    }


    @Override
    public app.model2.Board getBinderObject() {
        // This and the role and roster getters below answer false or null outside a meet.
        return session != null ? session.getBinder() : null;
    }

    @Override
    public boolean isHost() {
        return session != null && session.isHost();
    }

    @Override
    public boolean isPresenter() {
        return session != null && session.isPresenter2();
    }

    @Override
    public SessionParticipant getHostRoster() {
        return session != null ? (SessionParticipant) session.getHostRoster() : null;
    }

    @Override
    public SessionParticipant getPresenter() {
        return session != null ? (SessionParticipant) session.getPresenterRoster() : null;
    }

    @Override
    public String getSessionName() {
        return session != null ? session.getTopic() : null;
    }

    @Override
    public boolean isScreenSharing() {
        // True when the interactor reports a screen share, or when this manager recorded a
        // "screen" share itself.
        return session != null && (session.isScreenShareActive() || "screen".equals(shareType));
    }

    @Override
    public boolean isCoBrowsing() {
        // Same two sources as isScreenSharing, for "cobrowse".
        return session != null && (session.isCoBrowseActive() || "cobrowse".equals(shareType));
    }

    @Override
    public boolean isTalvaVia() {
        return session != null && session.isTalvaVia();
    }

    /** Screen sharing runs in the audio/video engine this build lacks, so none is ever joined. */
    @Override
    public com.belrazo.meetsdk.screenshare.ScreenShareProvider getScreenShareProvider() {
        return null;
    }

    /** Video runs in the audio/video engine this build lacks, so none is ever joined. */
    @Override
    public video.VideoProvider getVideoProvider() {
        return null;
    }

    /** The running co-browse (the engine's browser stand-in), while the meet shares one. */
    @Override
    public com.belrazo.meetsdk.CoBrowseProvider getCoBrowseProvider() {
        return "cobrowse".equals(shareType) ? coBrowse : null;
    }

    @Override
    public void startCoBrowse(com.belrazo.meetsdk.CoBrowseProvider.Option option, MeetCallback<Void> callback) {
        // the starter controls the co-browse first
        coBrowse = new com.belrazo.meetsdk.CoBrowse(option, getMyRoster() != null ? getMyRoster().getId() : null,
                AppContext.getAppContext());
        // The co-browse object is built even when no meet runs; share then fails the callback with
        // ERROR_NO_SESSION.
        share("cobrowse", callback);
    }

    @Override
    public String getMeetUrl() {
        UserBinder meet = session != null ? session.getUserBoard() : null;
        // Null outside a meet or when the interactor has no meet binder.
        return meet != null ? meet.getMeetUrl() : null;
    }

    @Override
    public long getMeetStartTime() {
        UserBinder meet = session != null ? session.getUserBoard() : null;
        // Zero stands for no known start time.
        return meet != null ? meet.getMeetStartTime() : 0;
    }

    /** A page of the meet is shared, or a file that this engine shares (which marks no page of the meet). */
    @Override
    public boolean isFileSharing() {
        // True for a recorded "file" share or for a page the interactor shares.
        return session != null && ("file".equals(shareType) || session.getSharingPage() != null);
    }

    @Override
    public void stopFileShare(final MeetCallback<Void> callback) {
        // Outside a meet there is nothing to stop, so the call completes.
        if (session == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        session.stopPageSharing(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The server stopped page sharing; the local share state is cleared only if it is
                // "file", and the callback completes either way.
                quitShare("file", callback);
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (callback != null) {
                    callback.onFailed(error(errorCode, message));
                }
            }
        });
    }

    @Override
    public boolean hasFilesToSave() {
        if (session == null) {
            return false;
        }
        // Both a null list and an empty list count as nothing to save.
        List<app.model2.FileItem> files = session.getFiles();
        return files != null && !files.isEmpty();
    }

    @Override
    public boolean isCallActive() {
        // Asks the call manager, so a running call counts whatever the meet state is.
        return app.call.CallManager.getInstance().getCurrentCall() != null;
    }

    private static void done(MeetCallback<Void> callback) {
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /** Fails the callback when no meet runs; true when one does. */
    private boolean inMeet(MeetCallback<Void> callback) {
        // Checks only the interactor, not the key, so it can pass where isInMeet is false.
        if (session != null) {
            return true;
        }
        if (callback != null) {
            callback.onFailed(error(ERROR_NO_SESSION, "Not in a meet"));
        }
        return false;
    }

    private void setMyShareState(Roster.ShareState state) {
        SessionParticipant me = getMyRoster();
        if (me != null) {
            // The roster is updated only when one exists, but the event below is posted
            // regardless.
            me.setShareState(state);
        }
        // the meet screen shows its share indicator while a share runs (524) and hides it once stopped (518)
        com.belrazo.binder.ui.meet.MeetEventBus.post(new com.belrazo.binder.ui.meet.MeetEventBus.RecordingEvent(
                state == Roster.ShareState.Sharing ? 524 : 518));
    }

    /** The engine shows the content; the meet keeps what is shared. */
    private void share(String type, MeetCallback<Void> callback) {
        // A new share replaces the recorded type without ending the old one; for example, "screen"
        // then "file" leaves "file".
        if (inMeet(callback)) {
            shareType = type;
            setMyShareState(Roster.ShareState.Sharing);
            done(callback);
        }
    }

    private void quitShare(String type, MeetCallback<Void> callback) {
        // A null type clears any share. A different type keeps the current one; for example,
        // stopCoBrowse during a "screen" share still completes but keeps the screen share.
        if (type == null || type.equals(shareType)) {
            shareType = null;
            setMyShareState(Roster.ShareState.None);
        }
        // Completes even when nothing was cleared.
        done(callback);
    }

    @Override
    public AudioFocusHelper getAudioHelper() {
        return audioHelper;
    }

    @Override
    public AudioProvider getAudioProvider() {
        return audioProvider;
    }

    @Override
    public MeetSession.RecordingState getRecordingState() {
        // Null gives None, PAUSED gives Paused, and every other status gives Started.
        if (recordingStatus == null) {
            return MeetSession.RecordingState.None;
        }
        return recordingStatus == MeetParams.RecordingStatus.PAUSED
                ? MeetSession.RecordingState.Paused : MeetSession.RecordingState.Started;
    }

    @Override
    public MeetParams.RecordingStatus getRecordingStatus() {
        return recordingStatus;
    }

    @Override
    public void setRecordingStatus(MeetParams.RecordingStatus status) {
        // Ignored outside a meet, so recording state cannot outlive a meet.
        if (session != null) {
            recordingStatus = status;
        }
    }

    @Override
    public boolean isRecordingFlag() {
        // A paused recording answers false.
        return getRecordingState() == MeetSession.RecordingState.Started;
    }

    @Override
    public boolean isAutoRecording() {
        return autoRecording;
    }

    @Override
    public int getChatMessageCount() {
        return chatMessageCount;
    }

    @Override
    public void resetChatCount() {
        chatMessageCount = 0;
    }

    @Override
    public boolean isSaveMeetEnabled() {
        // Enabled exactly when the meet has files, through hasFilesToSave.
        return hasFilesToSave();
    }

    @Override
    public List<app.model2.FileItem> getAllPages() {
        // Null outside a meet; otherwise the interactor's list as it returns it.
        return session != null ? session.getFiles() : null;
    }

    @Override
    public String genFolderNameForMeetFiles() {
        // The meet topic, or null outside a meet.
        return getSessionName();
    }

    @Override
    public SessionParticipant getLocalRoster() {
        return getMyRoster();
    }

    @Override
    public void retrieveMeet(String key, boolean refresh, ResultCallback<UserBinder> callback) {
        // Answers only for the running meet and only when the key matches sessionKey exactly. Any
        // other key gets ERROR_NO_SESSION with the key in the message.
        UserBinder meet = session != null && key != null && key.equals(sessionKey) ? session.getUserBoard() : null;
        if (meet != null) {
            callback.onSuccess(meet);
        } else {
            callback.onError2(ERROR_NO_SESSION, "Not in the meet " + key);
        }
    }

    @Override
    public void setMeetCallback(ResultCallback<Void> callback) {
        if (session != null) {
            // Locks the running meet through the interactor.
            session.lockMeet(callback);
        } else {
            callback.onError2(ERROR_NO_SESSION, "Not in a meet");
        }
    }

    @Override
    public void inviteToMeet(List<String> phoneNumbers, List<String> emails, List<String> userIds,
                              List<String> uniqueIds, List<String> teamIds,
                              java.util.Map<String, List<String>> crossOrgUniqueIds, String topic,
                              final MeetCallback<Void> callback) {
        // The same 274 guard as inviteToMeetFrom; every list and the topic pass straight to the
        // interactor.
        if (!isInMeet()) {
            if (callback != null) {
                callback.onFailed(error(274, "Has not joined session"));
            }
            return;
        }
        session.inviteToMeet(phoneNumbers, emails, userIds, uniqueIds, teamIds, crossOrgUniqueIds, topic,
                new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String msg) {
                        if (callback != null) {
                            callback.onFailed(error(errorCode, msg));
                        }
                    }
                });
    }

    @Override
    public void expelRoster(SessionParticipant participant, ResultCallback<Void> callback) {
        if (session != null) {
            // Outside a meet the callback gets ERROR_NO_SESSION, if there is one.
            session.expelRoster(participant, callback);
        } else if (callback != null) {
            callback.onError2(ERROR_NO_SESSION, "Not in a meet");
        }
    }

    @Override
    public void switchToMeet(ResultCallback<Void> callback) {
        if (session != null) {
            // The same pattern as expelRoster, for switching to the meet.
            session.switchToMeet(callback);
        } else if (callback != null) {
            callback.onError2(ERROR_NO_SESSION, "Not in a meet");
        }
    }

    @Override
    public void unlock(ResultCallback<Void> callback) {
        if (session != null) {
            // Unlocks the running meet, the reverse of setMeetCallback's lock.
            session.unlockMeet(callback);
        } else {
            callback.onError2(ERROR_NO_SESSION, "Not in a meet");
        }
    }

    @Override
    public void joinAudioWithVoip2(boolean mute, boolean speaker, VoipListener listener) {
        // The listener hears the failure directly, with ERROR_NO_SESSION, when no meet runs.
        if (session == null) {
            listener.onVoipFailed(error(ERROR_NO_SESSION, "Not in a meet"));
            return;
        }
        // A new provider each time. Its mute and unmute pass to the base class, post the user's
        // own audio state, then complete.
        audioProvider = new AudioProvider() {
            @Override
            public void mute(MeetCallback<Void> callback) {
                super.mute(null);
                setMyAudio(Roster.MuteState.Mute);
                done(callback);
            }

            @Override
            public void unmute(MeetCallback<Void> callback) {
                super.unmute(null);
                setMyAudio(Roster.MuteState.Unmute);
                done(callback);
            }
        };
        // Joining muted goes through the provider, so the Mute state is posted. Joining unmuted
        // posts Unmute directly.
        if (mute) {
            audioProvider.mute(null);
        } else {
            setMyAudio(Roster.MuteState.Unmute);
        }
        // The helper posts to the main looper and is told the mute state and whether video is off.
        audioHelper = new AudioFocusHelper(AppContext.getAppContext(), false, new Handler(Looper.getMainLooper()));
        audioHelper.setMuted(mute, !videoOn);
        // Reported at once; joining waits for nothing.
        listener.onVoipJoined();
    }

    @Override
    public void leaveAudio(MeetCallback<Void> callback) {
        // The None state is reported only when audio had been joined. Provider and helper are
        // dropped every time, and the callback always completes.
        if (audioProvider != null) {
            setMyAudio(Roster.MuteState.None);
        }
        audioProvider = null;
        if (audioHelper != null) {
            audioHelper.stop();
            audioHelper = null;
        }
        done(callback);
    }

    @Override
    public void mutePeers(List<Roster> peers, MeetCallback<Void> callback) {
        if (inMeet(callback)) {
            // Every peer is recorded as muted at most once, even one that setPeerAudio skips
            // because it is outside VoIP.
            for (Roster peer : peers) {
                if (!mutedPeers.contains(peer)) {
                    mutedPeers.add(peer);
                }
                setPeerAudio(peer, Roster.MuteState.Mute);
            }
            done(callback);
        }
    }

    @Override
    public void unmutePeers(List<Roster> peers, MeetCallback<Void> callback) {
        if (inMeet(callback)) {
            // Uses the peers' equality, the same comparison that contains used when they were
            // added.
            mutedPeers.removeAll(peers);
            for (Roster peer : peers) {
                setPeerAudio(peer, Roster.MuteState.Unmute);
            }
            done(callback);
        }
    }

    /** Mutes everyone but the user, as the roster stands now. */
    @Override
    public void muteAll(MeetCallback<Void> callback) {
        if (inMeet(callback)) {
            SessionParticipant me = getMyRoster();
            // Works on the roster as getParticipants returns it now. The user is skipped by
            // reference identity with the own roster.
            for (Roster roster : getParticipants()) {
                if (roster != me && !mutedPeers.contains(roster)) {
                    mutedPeers.add(roster);
                }
                if (roster != me) {
                    setPeerAudio(roster, Roster.MuteState.Mute);
                }
            }
            done(callback);
        }
    }

    @Override
    public boolean isVideoJoined() {
        return videoJoined;
    }

    @Override
    public boolean isVideoOn() {
        return videoOn;
    }

    @Override
    public boolean isSharedVideoHost() {
        // Needs both joined and on; turnOffMyVideo keeps joined but makes this false.
        return videoJoined && videoOn;
    }

    @Override
    public void joinVideo(MeetCallback<Void> callback) {
        if (inMeet(callback)) {
            // Joins without turning the user's video on.
            videoJoined = true;
            done(callback);
        }
    }

    @Override
    public void quitVideo() {
        // Runs with or without a meet and reports nothing.
        videoJoined = false;
        videoOn = false;
    }

    @Override
    public void turnOnMyVideoById(int videoId, MeetCallback<Void> callback) {
        if (inMeet(callback)) {
            // Sets joined and on together, so isSharedVideoHost becomes true.
            videoJoined = true;
            videoOn = true;
            done(callback);
        }
    }

    @Override
    public void turnOffMyVideo(MeetCallback<Void> callback) {
        // Runs with or without a meet and always completes.
        videoOn = false;
        done(callback);
    }

    @Override
    public void startShare(MeetCallback<Void> callback) {
        share("file", callback);
    }

    @Override
    public void endShare(MeetCallback<Void> callback) {
        // Clears whatever share is recorded, of any type.
        quitShare(null, callback);
    }

    @Override
    public void startScreenShare(Object screen, MeetCallback<Void> callback) {
        share("screen", callback);
    }

    @Override
    public void joinScreenShare(MeetCallback<Void> callback) {
        // Only checks that a meet runs and completes; nothing is recorded.
        if (inMeet(callback)) {
            done(callback);
        }
    }

    @Override
    public void quitScreenShare(MeetCallback<Void> callback) {
        quitShare("screen", callback);
    }

    @Override
    public void joinFileShare(MeetCallback<Void> callback) {
        // Same as joinScreenShare, for file shares.
        if (inMeet(callback)) {
            done(callback);
        }
    }

    @Override
    public void quitFileShare(MeetCallback<Void> callback) {
        // Clears the share only when it is "file".
        quitShare("file", callback);
    }

    /** Co-browsing runs in the audio/video engine this build lacks, so none can be joined. */
    @Override
    public void joinCoBrowse(MeetCallback<Void> callback) {
        if (callback != null) {
            callback.onFailed(error(ERROR_NO_ENGINE, "No audio/video engine"));
        }
    }

    @Override
    public void stopCoBrowse(MeetCallback<Void> callback) {
        // Clears the share only when it is "cobrowse"; forceEndCoBrowse does exactly the same.
        quitShare("cobrowse", callback);
    }

    @Override
    public void forceEndCoBrowse(MeetCallback<Void> callback) {
        quitShare("cobrowse", callback);
    }

    @Override
    public void endTalvaVia(MeetCallback<Void> callback) {
        // Clears any recorded share, like endShare.
        quitShare(null, callback);
    }

    @Override
    public void startShareUrlFile(String url, String name, MeetCallback<Void> callback) {
        // This and the startShare variants below record their type label through share: "url",
        // "video", "file", "webnote", "whiteboard" or "location".
        share("url", callback);
    }

    @Override
    public void startShareVideoFile(app.image.ImageProcessor.PickedVideo video, MeetCallback<Void> callback) {
        share("video", callback);
    }

    @Override
    public void startShareWithFile(android.net.Uri uri, MeetCallback<Void> callback) {
        share("file", callback);
    }

    @Override
    public void startShareWebNote(String path, String name, MeetCallback<Void> callback) {
        share("webnote", callback);
    }

    @Override
    public void startShareWhiteBoard(String name, MeetCallback<Void> callback) {
        share("whiteboard", callback);
    }

    @Override
    public void startShareBinderFiles(String binderId, List<app.model2.FileItem> files, MeetCallback<Void> callback) {
        share("file", callback);
    }

    @Override
    public void startShareWithFilePath(String path, MeetCallback<Void> callback) {
        share("file", callback);
    }

    @Override
    public void startShareWithBinderFile(app.model2.FileItem file, MeetCallback<Void> callback) {
        share("file", callback);
    }

    @Override
    public void setPageEditor(app.model2.BinderPage page, boolean editing) {
        if (page == null) {
            return;
        }
        // A new page interactor for each call, attached to the given page. Editing true asks for
        // the editor lock, false removes it, and failures are only logged.
        app.interactor.BinderInteractor pages = new app.interactor.PageInteractorImpl();
        pages.attachPage(page, null);
        if (editing) {
            pages.requestPageEditorLock(logged("requestPageEditorLock"));
        } else {
            pages.removeEditorLock(logged("removeEditorLock"));
        }
    }

    @Override
    public void updateVector(app.model2.BinderPage page, String filePath) {
        if (page == null) {
            return;
        }
        // Same per-call interactor as setPageEditor; the vector file's upload failure is only
        // logged.
        app.interactor.BinderInteractor pages = new app.interactor.PageInteractorImpl();
        pages.attachPage(page, null);
        pages.updateVector(filePath, true, logged("updateVector"));
    }

    /** A callback that only logs a failure of the named request. */
    private static ResultCallback<Void> logged(final String request) {
        // Success is ignored.
        return new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.w(TAG, "{} failed, code={}, message={}", request, errorCode, message);
            }
        };
    }

    @Override
    public void startShareGeoLocation(String path, String name, int width, int height, String mimeType,
                                      String thumbnailPath, MeetCallback<Void> callback) {
        share("location", callback);
    }

    @Override
    public void startShareAgentFiles(app.model2.AgentItem agent, app.model2.EntryItem entry,
                                     final MeetCallback<Void> callback) {
        // Checks the meet first, so nothing is imported when none runs.
        if (!inMeet(callback)) {
            return;
        }
        final app.interactor.AgentInteractor agents = new app.interactor.AgentInteractorImpl();
        agents.setAgent(app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser(), null);
        // Imports the entry into the meet binder as the current user. The interactor is released
        // on both outcomes.
        agents.importEntryTo(agent, entry, session.getBinderId(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                agents.release();
                // The file share is recorded only after the import succeeded. share checks the
                // meet again, so a meet closed meanwhile fails the callback.
                share("file", callback);
            }

            @Override
            public void onError2(int errorCode, String message) {
                agents.release();
                if (callback != null) {
                    callback.onFailed(error(errorCode, message));
                }
            }
        });
    }

    @Override
    public void getMeetObj(ResultCallback<FeedContract> callback) {
        UserBinder meet = session != null ? session.getUserBoard() : null;
        if (meet != null) {
            // Wraps the running meet's binder; without it the callback gets ERROR_NO_SESSION.
            callback.onSuccess(new app.meet3.MeetParticipant(meet));
        } else {
            callback.onError2(ERROR_NO_SESSION, "Not in a meet");
        }
    }

    @Override
    public void resetVideoOnFlag() {
        // Clears only the video flag of the stored flags; without stored flags it does nothing.
        if (flags != null) {
            flags.videoOn = false;
        }
    }

    @Override
    public List<String> requestPermissions() {
        // Asks the user for nothing: it returns whichever of microphone and camera are not
        // granted, and an empty list when both are.
        List<String> missing = new ArrayList<>();
        Context context = AppContext.getAppContext();
        for (String permission : new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /** The meet's background service belongs to the audio/video engine this build lacks. */
    @Override
    public void startMeetService(Context context) {
        // Only logs.
        Log.i(TAG, "startMeetService: no audio/video engine, meetKey={}", sessionKey);
    }

    @Override
    public void setScreenShareHidden(boolean hidden) {
        screenShareHidden = hidden;
    }

    @Override
    public boolean isScreenShareHidden() {
        return screenShareHidden;
    }

    /** Kept for the audio/video engine, which wakes the screen and which this build lacks. */
    @Override
    public void setWakeWhenForeground(boolean wake) {
        wakeWhenForeground = wake;
    }

    @Override
    public void setMicMuted(boolean muted) {
        // The provider posts the user's new audio state. Provider and helper are each skipped when
        // audio has not been joined.
        if (audioProvider != null) {
            if (muted) {
                audioProvider.mute(null);
            } else {
                audioProvider.unmute(null);
            }
        }
        if (audioHelper != null) {
            audioHelper.setMuted(muted, !videoOn);
        }
    }

    @Override
    public void setSpeakerOn(boolean on) {
        speakerOn = on;
    }

    @Override
    public void sendDtmfCode(char code) {
        if (audioProvider != null) {
            // The tone goes through the audio provider with no completion callback.
            audioProvider.sendDtmf(code, null);
        } else {
            Log.w(TAG, "sendDtmfCode: audio not joined");
        }
    }

    @Override
    public String getFileSessionId() {
        // Null outside a meet.
        return session != null ? session.getSessionId() : null;
    }

    @Override
    public boolean isSessionFlagOn() {
        // True while the interactor is held, even before a key is known.
        return session != null;
    }

    @Override
    public void setPresenter(SessionParticipant participant) {
        if (session != null) {
            // No-op outside a meet; the result is only logged through roleChanged.
            session.setPresenter(participant, roleChanged("setPresenter"));
        }
    }

    @Override
    public void setHostTo(SessionParticipant participant) {
        if (session != null) {
            // The same pattern as setPresenter, for the host role.
            session.setHostTo(participant, roleChanged("setHostTo"));
        }
    }

    /**
     * A callback that logs the named action's success and the Boolean it returned, or its failure.
     */
    private static ResultCallback<Boolean> roleChanged(final String action) {
        return new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean done) {
                Log.i(TAG, "{}: done={}", action, done);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.w(TAG, "{}: errorCode={}, message={}", action, errorCode, message);
            }
        };
    }

    /** The running meet's chat: its binder's comments (the engine's chat stand-in), none without a meet. */
    @Override
    public com.belrazo.meetsdk.ChatProvider getChatProvider() {
        // Created once per meet for the meet binder and released by closeSession. It stays null
        // outside a meet.
        if (chat == null && session != null) {
            chat = new com.belrazo.meetsdk.MeetChat(client, session.getBinderId());
        }
        return chat;
    }

    @Override
    public void joinChat() {
        // Only logs.
        Log.i(TAG, "joinChat: no audio/video engine, meetKey={}", sessionKey);
    }
}
