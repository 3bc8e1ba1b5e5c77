package app.core;

/**
 * The actions of the app's in-process broadcasts (BroadcastSender).
 */
public final class BroadcastActions {

    /** Opens the binder in the intent's "UserBinderVO" extra. */
    public static final String ACTION_OPEN_BINDER = "com.belrazo.action.OPEN_BINDER";

    /** Opens the member picker (or, with "binder_search", the search screen) with the intent's extras. */
    public static final String INVITE_MEMBERS = "com.belrazo.action.INVITE_MEMBERS";

    /** The called form of INVITE_MEMBERS. */
    public static final String ACTION_INVITE = INVITE_MEMBERS;

    /** Closes the speech-to-text panel of the chat that shows it. */
    public static final String ACTION_DISMISS_STT = "com.belrazo.action.DISMISS_STT";

    /** Shows the profile of the member in the intent's "BinderMemberVO" extra. */
    public static final String ACTION_SHOW_MEMBER_PROFILE = "com.belrazo.action.SHOW_MEMBER_PROFILE";

    /** The fields of a signature flow's document were assigned; the page view closes after it. */
    public static final String ACTION_FIELDS_ASSIGNED = "com.belrazo.action.FIELDS_ASSIGNED";

    /** The page view of a signature flow was closed. */
    public static final String ACTION_SIGN_CLOSED = "com.belrazo.action.SIGN_CLOSED";

    /** A voice message started ("key_voice_message_record" true) or stopped recording. */
    public static final String VOICE_RECORD_ACTION = "com.belrazo.action.VOICE_RECORD";

    private BroadcastActions() {
    }
}
