/*
 * Wraps one live meet as a Connection. The constructor builds a MeetParticipant from the
 * UserBinder, stores this instance in ValueCache and registers it on MeetEventBus. From then on,
 * its @Subscribe methods turn integer event codes into Connection state values and pass them to
 * whichever listener is set. Leaving and ending go through the LiveMeetManager singleton and
 * report back through a BooleanCallback, with failures mapped by ErrorMapper. release undoes the
 * constructor: it clears all twelve listeners, leaves the bus and drops the cache entry. End event
 * code 257 calls release automatically. Parcelling carries only the binder id and session key.
 */
package app.meet3;

import org.greenrobot.eventbus.Subscribe;

import android.os.Parcel;
import android.os.Parcelable;

import app.callback.BooleanCallback;
import app.callback.ValueCallback;
import app.user.ChatFileContract;
import app.core.ErrorMapper;
import app.core.ValueCache;
import app.model2.SessionParticipant;
import app.model2.UserBinder;
import app.session.Connection;
import feed.FeedContract;
import com.belrazo.meetsdk.Participant;
import app.session.SessionStatus;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.Roster;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MeetSession implements Connection {

    /** Whether the meet is recorded: not at all, running, or paused. */
    public enum RecordingState {
        None,
        Started,
        Paused
    }

    private static final String TAG = "f";
    /**
     * Reads the id and then the key, in the same order writeToParcel writes them. It builds a bare
     * UserBinder holding just those two values and goes through getOrCreate, so an instance still
     * cached in the process is returned instead of a second one being registered on the bus.
     */
    public static final Parcelable.Creator<Connection> CREATOR = new Parcelable.Creator<Connection>() {
        @Override
        public Connection createFromParcel(Parcel parcel) {
            String id = parcel.readString();
            String key = parcel.readString();
            UserBinder sessionContainer = new UserBinder();
            sessionContainer.setId(id);
            sessionContainer.setMeetSessionKey(key);
            return MeetSession.getOrCreate(sessionContainer);
        }

        @Override
        public Connection[] newArray(int i) {
            // Returns an array of nulls of the requested length, as the Parcelable contract
            // expects.
            return new Connection[i];
        }
    };
    /**
     * Created once in the constructor and never replaced. writeToParcel casts it back to
     * MeetParticipant, so it must stay that type.
     */
    private final FeedContract session;
    /**
     * Each listener field holds at most one callback. A setter replaces the previous callback,
     * null silences that event, and release nulls all of them.
     */
    private ValueCallback<Participant> participantJoinedListener;
    private ValueCallback<Connection.ShareState> shareListener;
    private ValueCallback<Integer> countListener;
    private ValueCallback<Connection.ConnectionState> reconnectListener;
    private ValueCallback<Void> endListener;
    private ValueCallback<Connection.VoipState> voipListener;
    private ValueCallback<Connection.VideoState> videoListener;
    private ValueCallback<SessionStatus> statusListener;
    private ValueCallback<String> idListener;
    private ValueCallback<Participant> participantChangedListener;
    private ValueCallback<List<ChatFileContract>> itemsListener;
    private ValueCallback<Participant> participantLeftListener;
    private boolean closed = false;


    public MeetSession(UserBinder item) {
        session = new MeetParticipant(item);
        // add to cache
        ValueCache.getInstance().put(session.getSessionId(), "MeetSession", this);
        // register event
        MeetEventBus.register(this);
        closed = false;
    }

    /**
     * Null input gives null rather than an empty list, and empty input gives an empty list. Order
     * is kept. Each Roster is cast to SessionParticipant, so a roster entry of any other type
     * throws ClassCastException.
     */
    private List<Participant> wrapParticipants(List<Roster> participants) {
        List<Participant> list = null;
        if (participants != null) {
            list = new ArrayList<>();
            for (Roster p : participants) {
                SessionParticipant item = (SessionParticipant) p;
                MeetUser u = new MeetUser(item);
                list.add(u);
            }
        }
        return list;
    }

    /**
     * A null item gives null. Otherwise it looks in the cache under the item's meet session key.
     * On a miss it builds a new instance, which puts itself in the cache and registers on the bus
     * in its constructor.
     */
    private static MeetSession getOrCreate(UserBinder item) {
        if (item == null) {
            return null;
        }
        MeetSession session = (MeetSession) ValueCache.getInstance()
                .get(item.getMeetSessionKey(), "MeetSession");
        if (session != null) {
            return session;
        } else {
            // create instance
            session = new MeetSession(item);
            return session;
        }
    }

    @Override
    public void leaveMeeting(final BooleanCallback<String> apiCallback) {
        Log.i(TAG, "endOrLeaveMeet() called with: apiCallback = {}", apiCallback);
        // The key is read before the call, so onSuccess receives the key as it stood when the
        // leave began.
        final String meetId = LiveMeetManager.getInstance().getSessionKey();
        LiveMeetManager.getInstance().leaveOrEndMeet(true, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "endOrLeaveMeet: success with meetId = {}", meetId);
                if (null != apiCallback) {
                    apiCallback.onSuccess(meetId);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "endOrLeaveMeet: onFailed() called with: error = {}", error);
                if (null != apiCallback) {
                    // Turns the MeetError into an int code and then looks up the message for that
                    // code. With a null callback, the failure is only logged.
                    int code = ErrorMapper.mapStatusCode(error);
                    String message = ErrorMapper.getErrorMessage(code);
                    apiCallback.onError(code, message);
                }
            }
        });
    }

    @Override
    public void endMeeting(final BooleanCallback<String> apiCallback) {
        Log.i(TAG, "endOrLeaveMeet() called with: apiCallback = {}", apiCallback);
        final String meetId = LiveMeetManager.getInstance().getSessionKey();
        LiveMeetManager.getInstance().leaveMeetOrEnd(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "endOrLeaveMeet: success with meetId = {}", meetId);
                if (null != apiCallback) {
                    apiCallback.onSuccess(meetId);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "endOrLeaveMeet: onFailed() called with: error = {}", error);
                if (null != apiCallback) {
                    int code = ErrorMapper.mapStatusCode(error);
                    final String message = ErrorMapper.getErrorMessage(code);
                    apiCallback.onError(code, message);
                }
            }
        });
    }

    /**
     * Stores the listener that onRosterEvent calls for code 1025 with a joined participant. VoIP
     * state is delivered through setVoipStateListener.
     */
    public void setVoipListener(ValueCallback<Participant> listener) {
        this.participantJoinedListener = listener;
    }

    /**
     * Stores the listener for code 1027 in onRosterEvent. Screen-share state is delivered through
     * setShareStateListener.
     */
    public void setShareListener(ValueCallback<Participant> listener) {
        this.participantChangedListener = listener;
    }

    public void setIdListener(ValueCallback<String> listener) {
        this.idListener = listener;
    }

    public void setParticipantLeftListener(ValueCallback<Participant> listener) {
        this.participantLeftListener = listener;
    }

    public void setReconnectListener(ValueCallback<ConnectionState> listener) {
        this.reconnectListener = listener;
    }

    public void setShareStateListener(ValueCallback<Connection.ShareState> listener) {
        this.shareListener = listener;
    }

    public void setVideoListener(ValueCallback<Connection.VideoState> listener) {
        this.videoListener = listener;
    }

    public void setVoipStateListener(ValueCallback<Connection.VoipState> listener) {
        this.voipListener = listener;
    }

    public void setItemsListener(ValueCallback<List<ChatFileContract>> listener) {
        this.itemsListener = listener;
    }

    @Override
    public void release() {
        setEndListener(null);
        setCountListener(null);
        setStatusListener(null);
        setReconnectListener(null);
        setIdListener(null);
        setShareStateListener(null);
        setVideoListener(null);
        setVoipStateListener(null);
        setItemsListener(null);
        setParticipantLeftListener(null);
        setVoipListener(null);
        setShareListener(null);

        MeetEventBus.unregister(this);
        // remove from cache
        ValueCache.getInstance().remove(session.getSessionId(), "MeetSession");
        closed = true;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only two strings and no file descriptors.
        return 0;
    }

    public ValueCallback<Integer> getCountListener() {
        return countListener;
    }

    @Override
    public List<Participant> getParticipants() {
        // Reads the current roster from LiveMeetManager on every call and wraps it in fresh
        // MeetUser objects. A null roster gives null.
        return wrapParticipants(LiveMeetManager.getInstance().getParticipants());
    }

    public ValueCallback<SessionStatus> getStatusListener() {
        return statusListener;
    }

    public ValueCallback<List<ChatFileContract>> getItemsListener() {
        return itemsListener;
    }

    @Subscribe
    public void onAudioEvent(MeetEventBus.ChatMessageEvent event) {
        // Only codes 1794 and 1795 are handled, mapped to VoIP_JOINED and VoIP_LEFT. Other codes,
        // and any event with no listener set, are dropped rather than queued.
        switch (event.getCode()) {
            case 1794:
                if (voipListener != null) {
                    voipListener.onValue(Connection.VoipState.VoIP_JOINED);
                }
                break;

            case 1795:
                if (voipListener != null) {
                    voipListener.onValue(Connection.VoipState.VoIP_LEFT);
                }
                break;

            default:
                break;
        }
    }

    @Subscribe
    public void onRosterEvent(MeetEventBus.UserEvent event) {
        switch (event.getCode()) {
            // user joined
            case 1025: {
                SessionParticipant item = event.user;
                // Code 1025 notifies only participants whose invite response is JOINED. Any other
                // response is ignored here.
                if (item.getInviteResponse() == SessionParticipant.InviteResponse.JOINED) {
                    if (participantJoinedListener != null) {
                        MeetUser user = new MeetUser((item));
                        participantJoinedListener.onValue(user);
                    }
                }
            }
            break;

            // user leave
            case 1026: {
                // Code 1026 notifies on every leave, whatever the participant's invite response.
                if (participantLeftListener != null) {
                    SessionParticipant item = event.user;
                    MeetUser user = new MeetUser(item);
                    participantLeftListener.onValue(user);
                }
            }
            break;

            // video started or stopped
            case 1033:
                if (videoListener != null) {
                    // Only an extra equal to Boolean.TRUE counts as started. False, null or a
                    // non-Boolean value all give VIDEO_STOPPED.
                    boolean opened = Boolean.TRUE.equals(event.extra);
                    videoListener.onValue(opened ? Connection.VideoState.VIDEO_STARTED : Connection.VideoState.VIDEO_STOPPED);
                }
                break;

            // user changed
            case 1027:
                if (participantChangedListener != null) {
                    SessionParticipant item = event.user;
                    MeetUser user = new MeetUser(item);
                    participantChangedListener.onValue(user);
                }
                break;

            default:
                break;
        }
    }

    @Subscribe
    public void onShareEvent(MeetEventBus.RecordingEvent event) {
        // Although the parameter is a RecordingEvent, codes 519 and 520 are mapped to screen-share
        // started and stopped. All other codes are ignored.
        switch (event.getCode()) {
            // start screen
            case 519:
                if (shareListener != null) {
                    shareListener.onValue(Connection.ShareState.SCREEN_SHARE_STARTED);
                }
                break;

            // stop screen
            case 520:
                if (shareListener != null) {
                    shareListener.onValue(Connection.ShareState.SCREEN_SHARE_STOPPED);
                }
                break;

            default:
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.AudioEvent event) {
        final int code = event.getCode();
        // meet ended: notify and release
        if (code == 257) {
            if (endListener != null) {
                endListener.onValue(null);
            }
            release();
            return;
        }
        // Four codes map to ConnectionState values. For example, 265 gives RECONNECTING and 266
        // gives RECONNECT_TIMEOUT, and each is sent only if a reconnect listener is set.
        switch (code) {
            case 265:
                if (reconnectListener != null) {
                    reconnectListener.onValue(Connection.ConnectionState.RECONNECTING);
                }
                break;

            case 264:
                if (reconnectListener != null) {
                    reconnectListener.onValue(Connection.ConnectionState.RECONNECTED);
                }
                break;

            case 263:
                if (reconnectListener != null) {
                    reconnectListener.onValue(Connection.ConnectionState.RECONNECT_FAILED);
                }
                break;

            case 266:
                if (reconnectListener != null) {
                    reconnectListener.onValue(Connection.ConnectionState.RECONNECT_TIMEOUT);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The end listener is called with a null value when code 257 arrives.
     */
    public void setEndListener(ValueCallback<Void> listener) {
        this.endListener = listener;

    }

    /**
     * countListener is never invoked within this class. It is only read back through
     * getCountListener.
     */
    public void setCountListener(ValueCallback<Integer> listener) {
        this.countListener = listener;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes the id first and then the key, which is the order createFromParcel reads them.
        // The cast holds because the constructor always creates a MeetParticipant.
        parcel.writeString(((MeetParticipant) session).getMeetSession().getId());
        parcel.writeString(((MeetParticipant) session).getMeetSession().getMeetSessionKey());
    }

    @Override
    public FeedContract getSession() {
        return session;
    }

    /**
     * Like the count listener, statusListener is not invoked here. It is read back through
     * getStatusListener.
     */
    public void setStatusListener(ValueCallback<SessionStatus> listener) {
        this.statusListener = listener;
    }

}
