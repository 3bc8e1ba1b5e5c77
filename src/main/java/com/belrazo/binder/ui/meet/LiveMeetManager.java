package com.belrazo.binder.ui.meet;

import com.belrazo.meetsdk.MeetCallback;

import java.util.List;

import app.callback.BooleanCallback;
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

    private static LiveMeetManager instance;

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

    public abstract boolean isRinging();

    /** Calls one user at once, with the options of the call. */
    public abstract void startAudioCallNow(String topic, UserModel peer, MeetServiceOptions.MeetOptions options,
                                           BooleanCallback<CallListener> callback);

    /** Starts a meet of the signed-in account with the users; notify tells them. */
    public abstract void startMeetFromAccount(String topic, List<UserModel> users, boolean notify,
                                              MeetStartListener listener);

    /** Invites the users of the request to the running meet, with the message. */
    public abstract void inviteToMeetFrom(ChatSearchRequest request, String message, MeetCallback<Void> callback);

    /** Told whether joining a meet worked, with its id, or why not, and of the personal room's state. */
    public interface MeetJoinListener {
        void onJoined(String meetId);

        void onJoinFailed(int errorCode, String message);

        void onStateChanged(PersonalRoomState state);
    }

    /** The state of a personal room being joined. */
    public enum PersonalRoomState {
        WAITING
    }

    /** True while the user is in the meet with this session key. */
    public static boolean isCurrentMeet(String sessionKey) {
        return instance != null && instance.isInMeet() && sessionKey != null
                && sessionKey.equals(instance.getSessionKey());
    }

    /** The session key of the meet the user is in, or null. */
    public abstract String getSessionKey();

    /** Starts a scheduled meet; audio joins the audio at once. */
    public abstract void startScheduledMeet3(app.model2.UserBinder meet, String password, boolean audio,
                                             MeetStartListener listener);

    /** Sets the flags the next meet starts or joins with. */
    public abstract void updateMeetFlags(boolean fromApp, boolean muted);

    /** Joins the audio of the meet. */
    public abstract void joinAudioCall(feed.FeedContract meet, BooleanCallback<CallListener> callback);

    /** Joins the meet with this session key. */
    public abstract void joinMeet(String sessionKey, MeetJoinListener listener, String password);
}
