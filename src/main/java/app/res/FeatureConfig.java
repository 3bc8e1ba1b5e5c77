package app.res;

import app.config.BooleanResourceCache;

/**
 * Feature switches of the chat lists, read from the boolean resources like FeatureFlags.
 */
public final class FeatureConfig {

    private FeatureConfig() {
    }

    /** Whether inactive chats are left out of the chat lists. */
    public static boolean isFeatureEnabled() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.hide_inactive_chats);
    }

    /** Whether members answer meet invitations (RSVP) from the meet's card. */
    public static boolean isRsvpEnabled() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.rsvp_enabled);
    }
}
