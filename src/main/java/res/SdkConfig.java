package res;

import app.interactor.AppContext;
import app.res.R;

/**
 * Settings the build gives the app's pages.
 */
public final class SdkConfig {

    private SdkConfig() {
    }

    /** Whether a new account's code check is titled as a sign-up, from the build's sign_up_mode flag. */
    public static boolean isSignUpMode() {
        return AppContext.getAppContext().getResources().getBoolean(R.bool.sign_up_mode);
    }
}
