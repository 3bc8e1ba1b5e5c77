package app.util;

import android.text.TextUtils;

import app.interactor.MyProfileInteractorImpl;

/**
 * Checks on the signed-in user.
 */
public final class AppLifecycle {

    private AppLifecycle() {
    }

    /** True when the id is the signed-in user's. */
    public static boolean isSelf(String userId) {
        return !TextUtils.isEmpty(userId)
                && TextUtils.equals(userId, MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId());
    }
}
