package meeting;

/**
 * The statistics of an ended meet, as the meet's JSON text holds them (read with Gson).
 */
public class MeetConfig {
    private boolean muteOnEntry;

    /** True when participants were muted as they entered. */
    public boolean isMuteOnEntry() {
        return muteOnEntry;
    }
}
