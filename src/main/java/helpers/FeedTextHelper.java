package helpers;

import app.media2.StatusMessages;
import app.model2.Feed;

/** The chat text of a feed, in the style that the caller asks for. */
public final class FeedTextHelper {

    /** The feed's own message, named by its actor. */
    public static final int STYLE_DEFAULT = 0;

    private FeedTextHelper() {
    }

    public static String getText(Feed feed, int style) {
        return StatusMessages.getMessage(feed, style != STYLE_DEFAULT);
    }
}
