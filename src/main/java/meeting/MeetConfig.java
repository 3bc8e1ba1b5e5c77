package meeting;

/**
 * The statistics of an ended meet, as the meet's JSON text holds them (read with Gson).
 */
public class MeetConfig {
    private boolean muteOnEntry;
    private boolean enabled;
    private boolean host;

    /** True when the meet's video is on as the host starts it. */
    public boolean isEnabled() {
        return enabled;
    }

    /** True when the current user hosts the meet. */
    public boolean isHost() {
        return host;
    }

    /** True when participants were muted as they entered. */
    public boolean isMuteOnEntry() {
        return muteOnEntry;
    }
}
