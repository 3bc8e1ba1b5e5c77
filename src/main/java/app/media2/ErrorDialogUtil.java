package app.media2;

import android.text.TextUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

import android.content.Context;

import app.dialog.AlertDialogBuilder;
import app.file.FileInfo;
import app.res.R;
import app.interactor.UserCapInteractorImpl;

/**
 * Limit checks against the capabilities the server gave the current user (UserCapInteractor):
 * allowed file types, the largest upload, the most users and bots of a binder and of a meet. A
 * limit of 0 means none.
 */
public final class ErrorDialogUtil {

    /** Role 1 reads the user's own capabilities. */
    private static final int ROLE_USER = 1;

    private ErrorDialogUtil() {
    }

    private static long cap(String key) {
        return UserCapInteractorImpl.getInstance().getLong(ROLE_USER, key, 0L);
    }

    /** Users a meet may hold. */
    public static long getUsersLimit() {
        return cap("session_users_max");
    }

    /** Users a meet may hold. */
    public static long getMeetUserLimit() {
        return getUsersLimit();
    }

    /** Users a binder may hold. */
    public static long getBoardUsersMax() {
        return cap("board_users_max");
    }

    /** Bots a binder may hold ("user_agent_max"). */
    public static long getBotLimit() {
        return cap("user_agent_max");
    }

    /** Bytes a recorded video may take: the largest upload. */
    public static long getVideoSizeLimit() {
        return cap("client_max_body_size");
    }

    /** A list with no entries, or none. */
    public static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * A path is allowed when no file types are configured, or when its extension (compared
     * without case) is one of them.
     */
    public static boolean isPathAllowed(String path) {
        List<String> types = UserCapInteractorImpl.getInstance().getStringList(ROLE_USER, "client_allowed_file_types");
        if (types == null || types.isEmpty()) {
            return true;
        }
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (String type : types) {
            if (type != null && ext.equals(type.toLowerCase(Locale.ROOT).replace(".", ""))) {
                return true;
            }
        }
        return false;
    }

    /** Every path must be allowed. */
    public static boolean arePathsAllowed(List<String> paths) {
        if (paths != null) {
            for (String path : paths) {
                if (!isPathAllowed(path)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Every one of the extensions (without the dot) may be uploaded. */
    public static boolean isAllowedExtensions(List<String> extensions) {
        for (String extension : extensions) {
            if (!isPathAllowed("." + extension)) {
                return false;
            }
        }
        return true;
    }

    /** More bytes than the largest upload. */
    public static boolean isSizeExceeded(long size) {
        long max = cap("client_max_body_size");
        return max > 0 && size > max;
    }

    /** A file larger than the largest upload; a missing file has size 0. */
    public static boolean isFileSizeExceeded(String path) {
        return !TextUtils.isEmpty(path) && isSizeExceeded(new File(path).length());
    }

    /** Any one of the files larger than the largest upload. */
    public static boolean isTotalSizeExceeded(List<FileInfo> files) {
        if (files != null) {
            for (FileInfo file : files) {
                if (file != null && isSizeExceeded(file.getSize())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A meet that ends at or before it starts. */
    public static boolean isDurationInvalid(long duration) {
        return duration <= 0;
    }

    /** Whether count users fill a meet (meet) or a binder, so that no more can be added. */
    public static boolean checkUsersLimit(boolean meet, int count) {
        long max = meet ? getMeetUserLimit() : getBoardUsersMax();
        return max != 0 && count >= max;
    }

    /** Whether count users are more than a meet (meet) or a binder may hold. */
    public static boolean checkMaxUsers(boolean meet, int count) {
        long max = meet ? getMeetUserLimit() : getBoardUsersMax();
        return max != 0 && count > max;
    }

    /** Whether count users fill a binder; when they do, the user is told. */
    public static boolean checkCanAddUsers(Context context, int count) {
        long max = getBoardUsersMax();
        if (max != 0 && count >= max) {
            showUsersExceedDialog(context, count, max, 0);
            return true;
        }
        return false;
    }

    /** Tells the user, on the screen in front, that a request failed with the error code. */
    public static void showError(int code) {
        android.app.Activity activity = app.interactor.AppContext.getCurrentActivity();
        if (activity == null) {
            return;
        }
        new AlertDialogBuilder(activity)
                .setMessage(activity.getString(R.string.request_failed_with_code, code))
                .setNegativeButton(R.string.dialog_close, null)
                .show();
    }

    /** Tells the user that count users are at or above the most (max) allowed. */
    public static void showUsersExceedDialog(Context context, int count, long max, int kind) {
        if (context == null) {
            return;
        }
        new AlertDialogBuilder(context)
                .setTitle(R.string.member_limit_exceeded)
                .setMessage(String.format(Locale.getDefault(), "%d/%d", count, max))
                .setNegativeButton(R.string.dialog_close, null)
                .show();
    }
}
