package app.meet;

import app.model2.UserBinder;

/**
 * The meet service's calls (app.call.CallServiceImpl) and their options.
 */
public interface MeetServiceOptions {

    /** Calls the peer: a meet started as a call (for the scheduled meet, when one is given). */
    void startCall(UserBinder binderForMeet, app.user.ChatFileContract peer, String title, MeetOptions options,
                   app.callback.BooleanCallback<calls.CallListener> callback);

    /** Joins the call of the meet participant's meet. */
    void joinCall(feed.FeedContract callSession, app.callback.BooleanCallback<calls.CallListener> callback);

    /**
     * How a meet or call is started: with audio and video on or off, whether members are notified,
     * the binder it belongs to, and whether the confirmation step is skipped.
     */
    public static class MeetOptions {
        public boolean audio;
        public boolean video;
        public boolean notifyEnabled;
        public UserBinder binder;
        public boolean skipConfirm;
        /** Started from the call-now screen. */
        public boolean callNow;
        /** Join the meet's audio as soon as it starts. */
        public boolean autoJoin;
        /** Record the meet from its start. */
        public boolean autoRecord;
        /** A call with audio only, no video. */
        public boolean audioOnly;
        /** The meet in progress when the call is started, if any. */
        public String sessionKey;
        /** A call creates the private chat with its peer when there is none. */
        public boolean chatScope;
        /** The agenda of the meet a call starts. */
        public String agenda;

        /** The mute and video choices applied to a joined meet; hasMute tells whether audioMuted is set. */
        public static class Builder {
            public boolean hasMute;
            public boolean audioMuted;
            public boolean videoOn;
        }
    }
}
