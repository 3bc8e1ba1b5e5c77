package settings;

/**
 * The settings a meet controller hands to the meet screen; a new one holds the defaults.
 */
public class MeetSettings {

    private final boolean inviteAgainAllowed = true;

    /** Whether a participant who has not joined may be invited again; on by default. */
    public boolean isInviteAgainAllowed() {
        return inviteAgainAllowed;
    }
}
