package login;

import android.app.Activity;
import android.content.Context;

import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.mepsdk.internal.landing.MainActivity;

import app.media2.ActivityStack;
import pending.AccountHelper;

/**
 * Where the app stands for a screen that opens over it (a tapped notification): sign-in pages to
 * go through first, or no main window yet.
 */
public final class LoginStateUtils {

    private LoginStateUtils() {
    }

    /** Tells the user that what the notification named could not be opened. */
    public static void showErrorDialog(Activity activity) {
        DialogUtils.showErrorDialog(activity);
    }

    /** Whether a signed-out user goes through the app's own onboarding (sign-in) pages. */
    public static boolean hasOnboardingPending(Context context) {
        return AccountHelper.isOnboardingEnabled();
    }

    /** Whether no main window (the home screen or one built on it) is open. */
    public static boolean isMainViewAbsent(Context context) {
        for (Activity activity : ActivityStack.getInstance().getActivities()) {
            if (activity instanceof MainActivity && !activity.isFinishing()) {
                return false;
            }
        }
        return true;
    }
}
