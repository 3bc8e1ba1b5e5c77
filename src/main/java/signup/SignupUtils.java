package signup;

import android.content.Context;
import android.text.TextUtils;

import app.binder2.MepCoreManager;
import app.media2.PreferenceStore;
import app.model2.SsoOption;

/**
 * What the unlocking page offers: sign-up and QR scan from the current org's settings, and which
 * login buttons the org's SSO options give.
 */
public final class SignupUtils {

    private SignupUtils() {
    }

    public static boolean isSignUpEnabled(Context context) {
        return MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isClientSelfSignupEnabled();
    }

    public static boolean isQrScanEnabled(Context context) {
        return MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isQrCodeEnabled();
    }

    /**
     * 0 no identity provider: account login only; 1 the internal provider only: account login
     * first, SSO second; 2 the client provider only: SSO first, account login second; 4 both: two
     * SSO buttons.
     */
    public static int getLoginState(SsoOption option) {
        boolean client = option != null && !TextUtils.isEmpty(option.clientIdpId);
        boolean internal = option != null && !TextUtils.isEmpty(option.internalIdpId);
        if (client && internal) {
            return 4;
        }
        if (client) {
            return 2;
        }
        return internal ? 1 : 0;
    }

    /** Forgets the SSO login address stored when the SSO page was opened. */
    public static void clearSsoState(Context context) {
        PreferenceStore.remove(context, "key_sso_login_url");
    }
}
