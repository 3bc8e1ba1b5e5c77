package util;

/** Drafts of chat messages: a Draft is the message held while it is composed and not yet sent. */
public final class DraftHelper {

    private DraftHelper() {
    }

    /** A message being composed; sending or editing it drops the chat's reference. */
    public static final class Draft {
    }
}
