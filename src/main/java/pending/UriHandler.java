package pending;

import android.net.Uri;

import app.model2.Group2;

/**
 * Base of the handlers of links opened in the app (group join links ...): each holds the link,
 * tells whether it can handle it, and handles it once the group (org) it belongs to is known.
 */
public abstract class UriHandler {

    /**
     * What a handler reports to the screen that opened the link.
     */
    public interface UriHandlerCallback {
        void showProgress();

        void hideProgress();

        void showError();

        void onInvalidLink();

        /** The link has been handled (or routed on); the screen that opened it may close. */
        void onHandled();
    }

    protected final Uri uri;

    protected UriHandler(Uri uri) {
        this.uri = uri;
    }

    /** Whether this handler takes the link. */
    public abstract boolean canHandle();

    /** Handles the link for the given group (org). */
    public abstract void handle(Group2 group);
}
