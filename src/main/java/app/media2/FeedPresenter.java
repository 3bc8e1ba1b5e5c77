package app.media2;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

import app.model2.Entity;
import app.model2.User;

/**
 * Where a user's avatar is found: the downloaded picture as a path or a URI, the download itself,
 * and the URI of a user's resource image.
 */
public final class FeedPresenter {

    private FeedPresenter() {
    }

    /**
     * The user's downloaded picture (a local path); null or empty while it is not downloaded, so
     * the view shows the initials.
     */
    public static String getAvatarUrl(User user) {
        return user == null ? null : user.getPicture();
    }

    /** The same local path as getAvatarUrl. */
    public static String getAvatarPath(User user) {
        return getAvatarUrl(user);
    }

    /** The same local path as getAvatarUrl. */
    public static String getAvatarPicture(User user) {
        return getAvatarUrl(user);
    }

    /** The downloaded picture as a file URI; null while there is none. */
    public static Uri getPictureUri(User user) {
        String path = getAvatarUrl(user);
        return TextUtils.isEmpty(path) ? null : Uri.fromFile(new File(path));
    }

    /** The same URI as getPictureUri. */
    public static Uri getAvatarUri(User user) {
        return getPictureUri(user);
    }

    /** The URI of the user's resource image; null when the user has none. */
    public static Uri getResourceUri(User user) {
        if (user == null || !user.hasResourceUri()) {
            return null;
        }
        return Uri.parse(user.getStringProperty(User.RESOURCE_URI));
    }

    /** Downloads the user's picture; the callback gets its local path. */
    public static void downloadAvatar(User user, Entity.Callback callback) {
        user.loadPicture(callback);
    }

    /** Downloads the user's picture; the callback gets its local path. */
    public static void fetchAvatarUrl(User user, Entity.Callback callback) {
        downloadAvatar(user, callback);
    }

    /** Downloads the user's picture; the callback gets its local path. */
    public static void fetchAvatar(User user, Entity.Callback callback) {
        downloadAvatar(user, callback);
    }
}
