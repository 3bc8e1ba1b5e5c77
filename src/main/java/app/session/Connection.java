package app.session;

import android.os.Parcelable;

import com.belrazo.meetsdk.Participant;

import java.util.List;

import app.callback.BooleanCallback;
import feed.FeedContract;

/**
 * A joined meeting as the app holds it: its session, its participants, leaving or ending it, and
 * the states its share, VoIP, video and connection report.
 */
public interface Connection extends Parcelable {

    enum ShareState {
        SCREEN_SHARE_STARTED,
        SCREEN_SHARE_STOPPED
    }

    enum VoipState {
        VoIP_JOINED,
        VoIP_LEFT
    }

    enum VideoState {
        VIDEO_STARTED,
        VIDEO_STOPPED
    }

    enum ConnectionState {
        RECONNECTING,
        RECONNECTED,
        RECONNECT_FAILED,
        RECONNECT_TIMEOUT
    }

    /** Leaves the meeting; the callback gets the meeting's key. */
    void leaveMeeting(BooleanCallback<String> callback);

    /** Ends the meeting for everyone; the callback gets the meeting's key. */
    void endMeeting(BooleanCallback<String> callback);

    /** Drops the listeners and the cached session. */
    void release();

    List<Participant> getParticipants();

    FeedContract getSession();
}
