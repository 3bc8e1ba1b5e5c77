package app.res;

import app.config.BooleanResourceCache;

/**
 * The contacts screens' switches, read from the boolean resources through BooleanResourceCache.
 */
public final class ContactsConfig {

    private ContactsConfig() {
    }

    /** Whether the contacts can be searched by keyword. */
    public static boolean isContactsEnabled() {
        return BooleanResourceCache.getInstance().isEnabled(R.bool.contacts_enabled);
    }
}
