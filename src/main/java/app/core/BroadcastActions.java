package app.core;

/**
 * The actions of the app's in-process broadcasts (BroadcastSender).
 */
public final class BroadcastActions {

    /** Opens the member picker (or, with "binder_search", the search screen) with the intent's extras. */
    public static final String INVITE_MEMBERS = "com.belrazo.action.INVITE_MEMBERS";

    /** The fields of a signature flow's document were assigned; the page view closes after it. */
    public static final String ACTION_FIELDS_ASSIGNED = "com.belrazo.action.FIELDS_ASSIGNED";

    /** The page view of a signature flow was closed. */
    public static final String ACTION_SIGN_CLOSED = "com.belrazo.action.SIGN_CLOSED";

    private BroadcastActions() {
    }
}
