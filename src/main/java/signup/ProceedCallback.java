/*
 * Continues after the whole app has logged out on the legacy sign-in path. Success restarts
 * onboarding with the org summary, email, phone and token captured at construction, and failure
 * shows the fragment's error dialog. The domain is read from the fragment when the callback fires.
 */
package signup;

import app.callback.BooleanCallback;
import app.model2.OrgConfig;

import com.belrazo.mepwl.integration.MoxoSchemeActivity;

class ProceedCallback implements BooleanCallback<Void> {
    final LoginFragment fragment;
    final OrgConfig orgConfig;
    final String email;
    final String phone;
    final String qrToken;

    ProceedCallback(LoginFragment fragment, OrgConfig orgConfig, String email, String phone, String qrToken) {
        this.fragment = fragment;
        this.orgConfig = orgConfig;
        this.email = email;
        this.phone = phone;
        this.qrToken = qrToken;
    }

    @Override
    public void onSuccess(Void v) {
        MoxoSchemeActivity.navigateToOnBoardingWithTask(fragment.domain, orgConfig, email, phone, qrToken);
    }

    @Override
    public void onError(int code, String message) {
        fragment.showInfoDialog();
    }
}
