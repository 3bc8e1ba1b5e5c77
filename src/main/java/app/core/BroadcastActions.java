package app.core;

/**
 * The actions of the app's in-process broadcasts (BroadcastSender).
 */
public final class BroadcastActions {

    /** Opens the binder in the intent's "UserBinderVO" extra. */
    public static final String ACTION_OPEN_BINDER = "com.belrazo.action.OPEN_BINDER";

    /** Opens the member picker (or, with "binder_search", the search screen) with the intent's extras. */
    public static final String INVITE_MEMBERS = "com.belrazo.action.INVITE_MEMBERS";

    private BroadcastActions() {
    }
}
