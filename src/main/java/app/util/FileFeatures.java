package app.util;

import app.model2.Board;

/**
 * What a binder lets the page viewer do with its files and pages.
 */
public final class FileFeatures {

    private FileFeatures() {
    }

    /** A binder of a kind that the app does not support takes no page feeds (comments, flows). */
    public static boolean isFeedNotAllowed(Board binder) {
        return binder != null && binder.isNotSupported();
    }

    /** Pages can be opened for editing only through a member's session, not an access link. */
    public static boolean isBinderAccessibleForPage(Board binder) {
        return binder != null && !binder.isAccess();
    }
}
