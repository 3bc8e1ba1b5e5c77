package page;

/** The log tag of the app's pages. */
public final class PageTags {

    public static final String TAG = "Page";

    private PageTags() {
    }
}
