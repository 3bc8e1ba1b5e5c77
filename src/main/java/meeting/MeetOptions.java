package meeting;

import app.model2.UserBinder;

/**
 * How the dashboard starts a call.
 */
public final class MeetOptions {

    private MeetOptions() {
    }

    /** A call's choices: audio only or with video, the org and binder it belongs to, and a phone (PSTN) leg. */
    public static class Params {
        public boolean audioCall;
        public boolean videoEnabled;
        public String orgId;
        public UserBinder userBinder;
        public boolean isPstn;
    }
}
