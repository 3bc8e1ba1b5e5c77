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

    /** The id of the meet the user is in, or null when there is none. */
    public abstract String getSessionKey();

    /** Ends the running meet when the user hosts it, else leaves it; the callback hears the outcome. */
    public abstract void leaveMeetOrEnd(MeetCallback<Void> callback);
}
