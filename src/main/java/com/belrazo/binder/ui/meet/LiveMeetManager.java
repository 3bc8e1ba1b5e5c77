package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.net.Uri;

import com.belrazo.meetsdk.AudioProvider;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;

import java.util.List;

import app.callback.BooleanCallback;
import app.interactor.ResultCallback;
import app.model2.ElementRef;
import app.model2.FileItem;
import app.image.ImageProcessor;
import app.meet3.MeetSession;
import app.model2.SessionParticipant;
import app.model2.UserBinder;
import com.belrazo.meetsdk.Roster;
import com.belrazo.util.Log;
import feed.FeedContract;
import meet.session.MeetParams;
import app.core.UserModel;
import app.meet.MeetServiceOptions;
import app.request.ChatSearchRequest;
import calls.CallListener;

/**
 * The meetings as the screens drive them: start a meet or a call, invite to the running meet, and
 * ask whether one runs or rings. The meeting part is the one implementation; creating it makes it
 * the instance that getInstance returns.
 */
public abstract class LiveMeetManager {

    /** Told whether a meet started, with its id, or why it failed. */
    public interface MeetStartListener {
        void onStarted(String meetId);

        void onStartFailed(int errorCode, String message);
    }

    /** What the host app does itself for the meet screens; the host hands it in. */
    public interface SdkCallbacks {
        /** The user asked to invite members to this meet (null when it couldn't be fetched). */
        void onInviteMembers(android.content.Context context, FeedContract meet);
    }

    private static LiveMeetManager instance;

    private static SdkCallbacks sdkCallbacks;

    public static void setSdkCallbacks(SdkCallbacks callbacks) {
        sdkCallbacks = callbacks;
    }

    public static SdkCallbacks getSdkCallbacks() {
        return sdkCallbacks;
    }

    protected LiveMeetManager() {
        instance = this;
    }

    public static LiveMeetManager getInstance() {
        return instance;
    }

    /** True while the user is in a meet. */
    public static boolean isMeetInProgress() {
        return instance != null && instance.isInMeet();
    }

    /** True while an incoming meet or call rings. */
    public static boolean isAlreadyRinging() {
        return instance != null && instance.isRinging();
    }

    public abstract boolean isInMeet();

    /** Keeps the dial-in location and number that the user picked last, for the next meet. */
    public static void saveLastCallInInfo(Context context, String location, String number) {
        context.getSharedPreferences("call_in_info", Context.MODE_PRIVATE).edit()
                .putString("location", location).putString("number", number).apply();
    }

    /** The last picked dial-in pair as [location, number]; null entries when none was picked. */
    public static String[] getLastCallInInfo(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("call_in_info", Context.MODE_PRIVATE);
        return new String[] {prefs.getString("location", null), prefs.getString("number", null)};
    }

    public abstract boolean isRinging();

    /** Calls one user at once, with the options of the call. */
    public abstract void startAudioCallNow(String topic, UserModel peer, MeetServiceOptions.MeetOptions options,
                                           BooleanCallback<CallListener> callback);

    /** Starts a meet of the signed-in account with the users; notify tells them. */
    public abstract void startMeetFromAccount(String topic, List<UserModel> users, boolean notify,
                                              MeetStartListener listener);

    /**
     * Invites people to the running meet by phone number, email, user id, unique id and team id,
     * and by unique ids of other orgs (org id to its unique ids); each may be null.
     */
    public abstract void inviteToMeet(List<String> phoneNumbers, List<String> emails, List<String> userIds,
                                       List<String> uniqueIds, List<String> teamIds,
                                       java.util.Map<String, List<String>> crossOrgUniqueIds, String topic,
                                       MeetCallback<Void> callback);

    /** Removes the participant from the running meet. */
    public abstract void expelRoster(SessionParticipant participant, ResultCallback<Void> callback);

    /** Turns the running call into a meet. */
    public abstract void switchToMeet(ResultCallback<Void> callback);

    /** Turns the running call into a meet; the callback tells how it went. */
    public void startMeet(final MeetCallback<Void> callback) {
        switchToMeet(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                callback.onCompleted(null);
            }

            @Override
            public void onError2(int errorCode, String message) {
                callback.onFailed(new MeetError() {
                    @Override
                    public int getCode() {
                        return errorCode;
                    }

                    @Override
                    public String getMessage() {
                        return message;
                    }
                });
            }
        });
    }

    /** Invites the users of the request to the running meet, with the message. */
    public abstract void inviteToMeetFrom(ChatSearchRequest request, String message, MeetCallback<Void> callback);

    /** Told how a join goes: joined with the meet's id, failed, or the personal room's state. */
    public interface MeetJoinListener {
        void onJoined(String meetId);

        void onJoinFailed(int errorCode, String message);

        void onStateChanged(PersonalRoomState state);
    }

    /** The state of a personal room being joined. */
    public enum PersonalRoomState {
        WAITING
    }

    /** The key of the running meet. */
    public abstract String getSessionKey();

    /** Leaves the running meet, or ends it; leave chooses leaving. */
    public abstract void leaveOrEndMeet(boolean leave, MeetCallback<Void> callback);

    /** Leaves the running meet, or ends it when the user hosts it. */
    public abstract void leaveMeetOrEnd(MeetCallback<Void> callback);

    /** The participants of the running meet. */
    public abstract List<Roster> getParticipants();

    /** Joins the meet of the session key, with the options of the meet (null: the defaults). */
    public abstract void joinMeet(String sessionKey, MeetJoinListener listener, MeetServiceOptions.MeetOptions options);

    /** Joins the scheduled meet by its session key, with the default options. */
    public void joinScheduledMeet(UserBinder meet, MeetJoinListener listener) {
        joinMeet(meet.getMeetSessionKey(), listener, null);
    }

    /**
     * The meet of the key as the account (of the id) sees it while it runs in the background: its
     * board, from the account's meet status.
     */
    public void retrieveMeetByAccount(String accountId, String meetKey, ResultCallback<app.model2.MeetingEntity> callback) {
        protocol.Request request = new protocol.Request("QUERY_MEET_STATUS_BY_ACCOUNT");
        request.setRequestId(java.util.UUID.randomUUID().toString());
        if (!android.text.TextUtils.isEmpty(accountId)) {
            request.put("account_id", accountId);
        }
        request.put("meet_key", meetKey);
        app.workflow.ServiceLocator.getSdkClient().sendRequest(request, (response, requestId) -> {
            String boardId = response.isSuccess() && response.getData() != null ? response.getData().getString("board_id") : null;
            if (!android.text.TextUtils.isEmpty(boardId)) {
                callback.onSuccess(new app.model2.MeetingEntity(boardId));
            } else {
                callback.onError2(response.getErrorCode(), response.getErrorMessage());
            }
        });
    }

    /** Joins the meet of the id with its pass code, with the options of the meet (null: the defaults). */
    public abstract void joinMeetWithKey(String meetId, String passCode, MeetJoinListener listener,
                                         MeetServiceOptions.MeetOptions options);

    /** Joins a meet without an account, by session code, name, email and password. */
    public abstract void joinAnonymousMeet(String sessionCode, String name, String email, String password,
                                           MeetJoinListener listener);

    /** Joins the audio call of the participant's meet. */
    public abstract void joinAudioCall(FeedContract participant, BooleanCallback<CallListener> callback);

    /** Starts the scheduled meet of the binder, with the start parameters (null: the binder's own). */
    public abstract void startScheduledMeetSimple(UserBinder meet, MeetParams.StartMeetParams params,
                                                  MeetStartListener listener);

    /** Asks the status of the meet of the key or session code; 0 tells it has ended. */
    public abstract void getMeetInfo(String sessionKey, ResultCallback<Integer> callback);

    /** True when the user attends the running meet without hosting or presenting. */
    public abstract boolean isAttendee();

    /** Applies the mute and video choices to the running meet. */
    public abstract void setMeetFlags(MeetServiceOptions.MeetOptions.Builder flags);

    /** The mute and video choices last applied to the meet, or null. */
    public abstract MeetServiceOptions.MeetOptions.Builder getMeetFlags();

    /** The dial-in numbers of the running meet. */
    public abstract List<ElementRef> getTelephoneNumbers();

    /** The signed-in user as a participant of the running meet, or null outside a meet. */
    public abstract SessionParticipant getMyRoster();

    /** True while the user is in the meet of this session key. */
    public static boolean isCurrentMeet(String sessionKey) {
        return isMeetInProgress() && sessionKey != null && sessionKey.equals(instance.getSessionKey());
    }

    /** Sets the running meet's audio and video on or off, as the user started or joined it. */
    public abstract void updateMeetFlags(boolean audioOn, boolean videoOn);

    /** Starts a scheduled meet; audio joins the audio at once. */
    public abstract void startScheduledMeet(app.model2.UserBinder meet, String password, boolean audio,
                                             MeetStartListener listener);


    /** The binder of the running meet, or null outside a meet. */
    public abstract app.model2.Board getBinderObject();

    /** True when the signed-in user hosts the running meet. */
    public abstract boolean isHost();

    /** True when the signed-in user presents in the running meet. */
    public abstract boolean isPresenter();

    /** The host's roster in the running meet, or null. */
    public abstract SessionParticipant getHostRoster();

    /** The presenter's roster in the running meet, or null. */
    public abstract SessionParticipant getPresenter();

    /** The topic of the running meet, or null. */
    public abstract String getSessionName();

    public abstract boolean isScreenSharing();

    public abstract boolean isCoBrowsing();

    public abstract boolean isTalvaVia();

    /** The running co-browse, or null when none runs. */
    public abstract com.belrazo.meetsdk.CoBrowseProvider getCoBrowseProvider();

    /** The running meet's screen share, or null while none is joined. */
    public abstract com.belrazo.meetsdk.screenshare.ScreenShareProvider getScreenShareProvider();

    /** The running meet's video, or null while none is joined. */
    public abstract video.VideoProvider getVideoProvider();

    /** Starts a co-browse in the running meet with the option; the callback tells how it went. */
    public abstract void startCoBrowse(com.belrazo.meetsdk.CoBrowseProvider.Option option, MeetCallback<Void> callback);

    /** The join link of the running meet, or null outside a meet. */
    public abstract String getMeetUrl();

    /** When the running meet started (milliseconds), or 0 outside a meet. */
    public abstract long getMeetStartTime();

    /** Whether a page of the running meet is being shared. */
    public abstract boolean isFileSharing();

    /** Stops sharing the shared page; the callback tells how it went. */
    public abstract void stopFileShare(MeetCallback<Void> callback);

    /** Whether the running meet holds files that may be saved to a binder when it ends. */
    public abstract boolean hasFilesToSave();

    /** Whether a call (CallManager's current call) is going on. */
    public abstract boolean isCallActive();

    /** Told whether the meet's VoIP audio joined, or why it failed. */
    public interface VoipListener {
        void onVoipJoined();

        void onVoipFailed(MeetError error);
    }

    /** Set once the user's mute on entry has been applied in the running meet. */
    public boolean resetFlag;

    /** The local audio of the running meet, or null outside a meet. */
    public abstract AudioProvider getAudioProvider();

    /** The audio focus of the meet's joined audio, or null while no audio is joined. */
    public abstract app.audio.AudioFocusHelper getAudioHelper();

    public abstract MeetSession.RecordingState getRecordingState();

    public abstract MeetParams.RecordingStatus getRecordingStatus();

    /** Starts, pauses or resumes the running meet's recording. */
    public abstract void setRecordingStatus(MeetParams.RecordingStatus status);

    public abstract boolean isRecordingFlag();

    /** Whether the running meet records from its start. */
    public abstract boolean isAutoRecording();

    /** The chat messages that came in since the count was last reset. */
    public abstract int getChatMessageCount();

    public abstract void resetChatCount();

    public abstract boolean isSaveMeetEnabled();

    /** The files of the running meet. */
    public abstract List<FileItem> getAllPages();

    /** The name of the folder the meet's files are saved into. */
    public abstract String genFolderNameForMeetFiles();

    /** The signed-in user as a participant of the running meet. */
    public abstract SessionParticipant getLocalRoster();

    /** Fetches the meet of the key; refresh asks the server again. */
    public abstract void retrieveMeet(String sessionKey, boolean refresh, ResultCallback<UserBinder> callback);

    /** Locks the running meet. */
    public abstract void setMeetCallback(ResultCallback<Void> callback);

    public abstract void unlock(ResultCallback<Void> callback);

    public abstract void joinAudioWithVoip2(boolean mute, boolean speaker, VoipListener listener);

    public abstract void leaveAudio(MeetCallback<Void> callback);

    public abstract void mutePeers(List<Roster> peers, MeetCallback<Void> callback);

    public abstract void unmutePeers(List<Roster> peers, MeetCallback<Void> callback);

    public abstract void muteAll(MeetCallback<Void> callback);

    public abstract boolean isVideoJoined();

    public abstract boolean isVideoOn();

    /** Whether the user shares their own video in the running meet. */
    public abstract boolean isSharedVideoHost();

    public abstract void joinVideo(MeetCallback<Void> callback);

    public abstract void quitVideo();

    public abstract void turnOnMyVideoById(int videoId, MeetCallback<Void> callback);

    public abstract void turnOffMyVideo(MeetCallback<Void> callback);

    public abstract void startShare(MeetCallback<Void> callback);

    public abstract void endShare(MeetCallback<Void> callback);

    public abstract void startScreenShare(Object screen, MeetCallback<Void> callback);

    public abstract void joinScreenShare(MeetCallback<Void> callback);

    public abstract void quitScreenShare(MeetCallback<Void> callback);

    public abstract void joinFileShare(MeetCallback<Void> callback);

    public abstract void quitFileShare(MeetCallback<Void> callback);

    public abstract void joinCoBrowse(MeetCallback<Void> callback);

    public abstract void stopCoBrowse(MeetCallback<Void> callback);

    public abstract void forceEndCoBrowse(MeetCallback<Void> callback);

    public abstract void endTalvaVia(MeetCallback<Void> callback);

    public abstract void startShareUrlFile(String url, String name, MeetCallback<Void> callback);

    public abstract void startShareVideoFile(ImageProcessor.PickedVideo video, MeetCallback<Void> callback);

    public abstract void startShareWithFile(Uri uri, MeetCallback<Void> callback);

    public abstract void startShareWebNote(String path, String name, MeetCallback<Void> callback);

    public abstract void startShareWhiteBoard(String name, MeetCallback<Void> callback);

    public abstract void startShareBinderFiles(String binderId, List<FileItem> files, MeetCallback<Void> callback);

    public abstract void startShareWithFilePath(String path, MeetCallback<Void> callback);

    public abstract void startShareWithBinderFile(FileItem file, MeetCallback<Void> callback);

    /** Takes (editing) or gives back the editor lock of the meet's page. */
    public abstract void setPageEditor(app.model2.BinderPage page, boolean editing);

    /** Replaces the meet page's content with the edited file at the path. */
    public abstract void updateVector(app.model2.BinderPage page, String filePath);

    /** Shares a location: its snapshot picture (path, name, size, type and thumbnail). */
    public abstract void startShareGeoLocation(String path, String name, int width, int height, String mimeType,
                                               String thumbnailPath, MeetCallback<Void> callback);

    /** Shares the files of the agent's entry: they are imported into the meet's binder. */
    public abstract void startShareAgentFiles(app.model2.AgentItem agent, app.model2.EntryItem entry,
                                              MeetCallback<Void> callback);

    /** Writes a line of the user's actions in the meet to the log, under the given tag. */
    public static void logWithTag(String tag, String message) {
        Log.i(tag, message);
    }

    /** Writes a line to the log of the running meet, under the given tag. */
    public static void logToSessionWithTag(String tag, String message) {
        Log.i(tag, "[{}] {}", instance != null ? instance.getSessionKey() : null, message);
    }

    /** Writes a line to the log of the running meet. */
    public static void logToSession(String message) {
        logToSessionWithTag("LiveMeet", message);
    }

    /** The meet as a feed object (a MeetParticipant), for its mute-on-entry setting. */
    public abstract void getMeetObj(ResultCallback<FeedContract> callback);

    /** Clears the request to turn video on at the start of the meet. */
    public abstract void resetVideoOnFlag();

    /** The permissions (microphone, camera) the meet needs and the app doesn't hold yet. */
    public abstract List<String> requestPermissions();

    /** Starts what keeps the meet running while the app is in the background. */
    public abstract void startMeetService(Context context);

    /** Hides the screen share while the meet screen is not in front. */
    public abstract void setScreenShareHidden(boolean hidden);

    public abstract boolean isScreenShareHidden();

    /** Whether the meet wakes the screen while the app is in front (the participant list asks it). */
    public abstract void setWakeWhenForeground(boolean wake);

    public abstract void setMicMuted(boolean muted);

    public abstract void setSpeakerOn(boolean on);

    /** Sends one DTMF tone on the meet's joined audio. */
    public abstract void sendDtmfCode(char code);

    /** The dial-in numbers of the group's meets, as getTelephoneNumbers gives them. */
    public void getMeetTelConf(String groupName, ResultCallback<List<ElementRef>> callback) {
        callback.onSuccess(getTelephoneNumbers());
    }

    /**
     * Sets the call's video policy when its VoIP audio joins (true) or leaves (false); the video
     * engine is not in this build, so there is no policy to set.
     */
    public void resetVideoPolicy(boolean audioJoined) {
    }

    /** Whether a phone call made the meet leave its VoIP audio, and whether that audio was muted. */
    private boolean voipLeftForCall;
    private boolean voipMutedForCall;
    private MeetServiceOptions.MeetOptions.Builder flagsBeforeCall;

    /** Leaves the meet's VoIP audio while a phone call runs, remembering its mute state. */
    public void saveAndLeaveVoip() {
        AudioProvider audio = getAudioProvider();
        voipLeftForCall = audio != null && getAudioHelper() != null;
        if (voipLeftForCall) {
            voipMutedForCall = audio.isMuted();
            leaveAudio(null);
        }
    }

    /** Joins the VoIP audio again that saveAndLeaveVoip left, muted as it was. */
    public void restoreVoip() {
        if (!voipLeftForCall) {
            return;
        }
        voipLeftForCall = false;
        joinAudioWithVoip2(voipMutedForCall, false, new VoipListener() {
            @Override
            public void onVoipJoined() {
            }

            @Override
            public void onVoipFailed(MeetError error) {
                Log.w("LiveMeetManager", "restoreVoip failed: {}", error);
            }
        });
    }

    /** Keeps the meet's audio and video choices and turns both off while a phone call runs. */
    public void saveAndDisableMeetFlags() {
        flagsBeforeCall = getMeetFlags();
        updateMeetFlags(false, false);
    }

    /** Puts back the audio and video choices that saveAndDisableMeetFlags kept. */
    public void restoreMeetFlags() {
        setMeetFlags(flagsBeforeCall);
        flagsBeforeCall = null;
    }

    /** Whether the meet has dial-in numbers. */
    public boolean hasTelephony() {
        List<ElementRef> numbers = getTelephoneNumbers();
        return numbers != null && !numbers.isEmpty();
    }

    /** The id of the running meet's file session, or null when no meet runs. */
    public abstract String getFileSessionId();

    /** True while a meet session is open. */
    public abstract boolean isSessionFlagOn();

    /** Makes the participant the meet's presenter. */
    public abstract void setPresenter(SessionParticipant participant);

    /** Makes the participant the meet's host. */
    public abstract void setHostTo(SessionParticipant participant);

    /** The running meet's chat, or null when there is none. */
    public abstract com.belrazo.meetsdk.ChatProvider getChatProvider();

    /** Joins the running meet's chat. */
    public abstract void joinChat();

    /**
     * Starts a meet with the topic, in the meet binder and for the original binder given (either
     * may be null), as a call or not, with video on or off, joining its audio once it runs or not.
     */
    public void startMeet(String topic, String meetBinderId, String originalBinderId, boolean isCall,
                          boolean videoOn, boolean joinAudio, MeetStartListener listener) {
        MeetParams.StartMeetParams params = new MeetParams.StartMeetParams();
        params.topic = topic;
        params.meetBinderId = meetBinderId;
        params.originalBinderId = originalBinderId;
        params.iscall = isCall;
        params.allVideoOn = videoOn;
        params.joinAudio = joinAudio;
        startMeet(params, null, false, listener);
    }

    /** Starts a meet with the parameters; notify invites the users once it runs. */
    public abstract void startMeet(MeetParams.StartMeetParams params, List<UserModel> users, boolean notify,
                                   MeetStartListener listener);

    /**
     * Joins the meet of the session key and then its VoIP audio, unmuted, with the speaker on or
     * off; voipListener (may be null) hears how the audio goes.
     */
    public void joinMeetWithSpeaker(String sessionKey, final boolean speaker, final MeetJoinListener listener,
                                    final VoipListener voipListener) {
        joinMeet(sessionKey, new MeetJoinListener() {
            @Override
            public void onJoined(String meetId) {
                joinAudioWithVoip2(false, speaker, voipListener != null ? voipListener : new VoipListener() {
                    @Override
                    public void onVoipJoined() {
                    }

                    @Override
                    public void onVoipFailed(MeetError error) {
                        Log.w("LiveMeetManager", "joinMeetWithSpeaker: audio failed, error={}", error);
                    }
                });
                if (listener != null) {
                    listener.onJoined(meetId);
                }
            }

            @Override
            public void onJoinFailed(int errorCode, String message) {
                if (listener != null) {
                    listener.onJoinFailed(errorCode, message);
                }
            }

            @Override
            public void onStateChanged(PersonalRoomState state) {
                if (listener != null) {
                    listener.onStateChanged(state);
                }
            }
        }, null);
    }

    /** Leaves the running meet. */
    public void stop() {
        leaveOrEndMeet(true, null);
    }

    /** Opens the screen of the running meet. */
    public void showMeetView(boolean fromDashboard, boolean minimized) {
        com.belrazo.binder.ui.common.Navigator.navigateToLiveMeet(app.interactor.AppContext.getAppContext(), new android.os.Bundle());
    }

    /** Starts an audio (or video) call with the peer (startAudioCallNow). */
    public void startAudioCall(String topic, service.PeerInfo peer, meeting.MeetOptions.Params params,
                               BooleanCallback<CallListener> callback) {
        MeetServiceOptions.MeetOptions options = new MeetServiceOptions.MeetOptions();
        options.audio = params.audioCall;
        options.video = params.videoEnabled;
        options.audioOnly = !params.videoEnabled;
        options.binder = params.userBinder;
        startAudioCallNow(topic, peer != null ? peer.getUser() : null, options, callback);
    }
}
