package meeting;

/**
 * The statistics of an ended meet, as the meet's JSON text holds them (read with Gson).
 */
public class MeetConfig {
    private boolean muteOnEntry;
    private boolean enabled;

    /** True when the meet's video is on as the host starts it. */
    public boolean isEnabled() {
        return enabled;
    }

    /** True when participants were muted as they entered. */
    public boolean isMuteOnEntry() {
        return muteOnEntry;
    }
}
