package app.util;

/**
 * The organisation's labels of the home's sections, as the chat screens read them.
 */
public final class FeedAdapter {

    private FeedAdapter() {
    }

    /** The section's custom title, or "" (CustomTitleUtil.getTitle). */
    public static String getLabel(String key) {
        return CustomTitleUtil.getTitle(key);
    }
}
