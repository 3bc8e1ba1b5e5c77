package app.media2;

import android.text.TextUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

import android.content.Context;

import app.dialog.AlertDialogBuilder;
import app.file.FileInfo;
import app.res.R;
import app.interactor.AppContext;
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

    /** Time slots a meet request may offer. */
    public static long getMaxTimeSlots() {
        return cap("meet_request_time_slots_max");
    }

    /** Bytes a recorded video may take: the largest upload. */
    public static long getVideoSizeLimit() {
        return cap("client_max_body_size");
    }

    /** Seconds of chat history the user may see ("chat_history_max"). */
    public static long getElapsedSeconds() {
        return cap("chat_history_max");
    }

    /** The time (ms) before which a chat hides its feeds: now less the history limit; 0 without one. */
    public static long getCurrentTime() {
        long seconds = getElapsedSeconds();
        return seconds > 0 ? System.currentTimeMillis() - seconds * 1000 : 0;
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

    /** Users a binder may hold (getBoardUsersMax), as the invite screens ask it. */
    public static long getMemberLimit() {
        return getBoardUsersMax();
    }

    public static long memberLimit() {
        return getMemberLimit();
    }

    /** Tells that the plan must be upgraded for this (error 120). */
    public static void showUpgradeDialog(Context context) {
        BinderActionUtil.showUpgradeAlert(context);
    }

    public static long getMaxMembersLimit() {
        return getBoardUsersMax();
    }

    /** Whether count users are more than a meet (meet) or a binder may hold (checkMaxUsers). */
    public static boolean checkLimit(boolean meet, int count) {
        return checkMaxUsers(meet, count);
    }

    /** Whether count users fill a binder, telling the user when they do (checkCanAddUsers). */
    public static boolean checkMemberLimit(Context context, int count) {
        return checkCanAddUsers(context, count);
    }

    /** Whether a binder of count users can take another; the user is told when it cannot. */
    public static boolean hasPermission(Context context, int count) {
        return !checkCanAddUsers(context, count);
    }

    public static void showLimitError(Context context, int count, long max, int kind) {
        showUsersExceedDialog(context, count, max, kind);
    }

    public static void showMembersLimitDialog(Context context, int count, long max, int kind) {
        showUsersExceedDialog(context, count, max, kind);
    }

    /** The server refused more users (error 120): the binder is at its most. */
    public static void showEndUsersLimitDialog(Context context) {
        long max = getBoardUsersMax();
        showUsersExceedDialog(context, (int) max, max, 0);
    }

    /** Whether count users fill a meet (meet) or a binder; when they do, the user is told. */
    public static boolean showLimitAlertIfExceeded(boolean meet, int count) {
        long max = meet ? getMeetUserLimit() : getBoardUsersMax();
        if (max != 0 && count >= max) {
            showUsersExceedDialog(app.interactor.AppContext.getCurrentActivity(), count, max, 0);
            return true;
        }
        return false;
    }

    /** Tells the user, over the screen in front, that a meet request failed with this code. */
    public static void showError(int errorCode) {
        android.app.Activity activity = app.interactor.AppContext.getCurrentActivity();
        if (activity == null) {
            return;
        }
        new AlertDialogBuilder(activity)
                .setTitle(R.string.Something_went_wrong)
                .setMessage(String.format(Locale.getDefault(), "%s (%d)",
                        activity.getString(R.string.Unknown_Error), errorCode))
                .setNegativeButton(R.string.dialog_close, null)
                .show();
    }

    /** Tells the user that they are not allowed to do what they tried. */
    public static void showPermissionDeniedDialog(Context context) {
        if (context == null) {
            return;
        }
        new AlertDialogBuilder(context)
                .setTitle(R.string.no_permission_title)
                .setMessage(R.string.operation_not_allowed)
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

    /** Whether count users are more than a binder may hold; when they are, the user is told. */
    public static boolean checkUserLimit(Context context, int count, int kind) {
        long max = getBoardUsersMax();
        if (checkMaxUsers(false, count)) {
            showUsersExceedDialog(context, count, max, kind);
            return true;
        }
        return false;
    }

    /** Members a chat may hold: the binder's user limit, 0 when there is none. */
    public static long getLimit() {
        return getBoardUsersMax();
    }

    /** As showUsersExceedDialog. */
    public static void showLimitDialog(Context context, int count, long max, int kind) {
        showUsersExceedDialog(context, count, max, kind);
    }

    /** Tells the user that the picked user may not be invited or assigned here (error 120). */
    public static void showRestrictedDialog(Context context) {
        if (context == null) {
            return;
        }
        new AlertDialogBuilder(context)
                .setTitle(R.string.restricted_user_title)
                .setMessage(R.string.restricted_user_message)
                .setNegativeButton(R.string.dialog_close, null)
                .show();
    }

    /** Shows the error of the code over the current screen, if there is one. */
    public static void showErrorDialog(int errorCode) {
        Context context = AppContext.getCurrentActivity();
        if (context != null) {
            com.belrazo.binder.ui.util.DialogUtils.showError(context, errorCode, null);
        }
    }

    /** The generic error dialog over the given screen. */
    public static void showErrorAlert(Context context) {
        com.belrazo.binder.ui.util.DialogUtils.showErrorDialog(context);
    }

    /** Whether count users fill a binder, telling the user when they do (checkCanAddUsers). */
    public static boolean showErrorIfNeeded(Context context, int count) {
        return checkCanAddUsers(context, count);
    }

    /** Whether count users are more than a binder may hold; when they are, the message is shown. */
    public static boolean showIfExceedsLimit(Context context, int count, int messageRes) {
        if (!checkMaxUsers(false, count)) {
            return false;
        }
        new AlertDialogBuilder(context)
                .setMessage(messageRes)
                .setPositiveButton(R.string.ok, null)
                .show();
        return true;
    }

    /** Tells that the plan must be upgraded for this (error 120). */
    public static void showUpgradeRequired(Context context) {
        showUpgradeDialog(context);
    }
}
