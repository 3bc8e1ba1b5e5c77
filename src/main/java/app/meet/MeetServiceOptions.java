package app.meet;

import app.model2.UserBinder;

/**
 * Options of the meet service.
 */
public final class MeetServiceOptions {

    private MeetServiceOptions() {
    }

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

        /** The mute and video choices applied to a joined meet; hasMute tells whether audioMuted is set. */
        public static class Builder {
            public boolean hasMute;
            public boolean audioMuted;
            public boolean videoOn;
        }
    }
}
