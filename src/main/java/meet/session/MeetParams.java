package meet.session;

import app.model2.UserBinder;

/**
 * Parameters of the meet session.
 */
public interface MeetParams {

    /**
     * What a new meet is started with: its topic, the binder it belongs to or comes from, and the
     * switches sent with the start request.
     */
    class StartMeetParams {
        public String topic;
        public String meetBinderId;
        public String originalBinderId;
        public UserBinder userBinder;
        public boolean autoRecording;
        public boolean callEnabled;
        public boolean iscall;
        public boolean allVideoOn;
        public boolean hostVideoOn;
        public boolean participantVideoOn;
        public boolean muteParticipantsOnEntry;
        public boolean videoDisabled;
        public boolean hideRecordingCtrl;
        public boolean restart;
        /** Whether the starter joins the meet's audio once it has started. */
        public boolean joinAudio;
        /** The audio the starter asked for: VoIP, or a phone call. */
        public boolean useVoip;
        public boolean usePhone;
        /** The agenda of the meet. */
        public String agenda;
    }

    /** Where the running meet's recording stands, as the recording requests set it. */
    enum RecordingStatus {
        STARTED,
        PAUSED,
        RESUMED
    }
}
