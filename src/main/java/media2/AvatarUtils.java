package media2;

import app.model2.User;

/**
 * Where a user's avatar image is found.
 */
public final class AvatarUtils {

    private AvatarUtils() {
    }

    /**
     * The user's picture (a path or URL); null when the user has none, so the view shows the
     * initials.
     */
    public static String getAvatarUrl(User user) {
        return app.media2.FeedPresenter.getAvatarUrl(user);
    }
}
