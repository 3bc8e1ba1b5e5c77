/*
 * Continues sign-in after an existing account has been logged out, using the org summary, email,
 * phone and token captured when it was built. Removing the last account restarts onboarding. Any
 * other removal, or a switch, navigates with the pending link, and an error shows the fragment's
 * error dialog.
 */
package signup;

import app.model2.AccountEntity;
import app.model2.OrgConfig;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;

class AccountBindCallback implements AccountManager.SwitchListener {
    final LoginFragment fragment;
    final OrgConfig orgConfig;
    final String email;
    final String phone;
    final String qrToken;

    AccountBindCallback(LoginFragment fragment, final OrgConfig orgConfig, final String email, final String phone, final String qrToken) {
        this.fragment = fragment;
        this.orgConfig = orgConfig;
        this.email = email;
        this.phone = phone;
        this.qrToken = qrToken;
    }

    @Override
    public void onLastAccountRemoved(AccountEntity entity) {
        // The fragment's domain is read when the callback fires, not when the callback is built.
        MoxoSchemeActivity.navigateToOnBoardingWithTask(fragment.domain, orgConfig, email, phone, qrToken);
    }

    @Override
    public void onAccountRemoved(AccountEntity entity) {
        MoxoSchemeActivity.navigateWithPendingLink(fragment.domain, orgConfig, email, phone, qrToken, false);
    }

    @Override
    public void onAccountSwitched(AccountEntity from, AccountEntity to) {
        MoxoSchemeActivity.navigateWithPendingLink(fragment.domain, orgConfig, email, phone, qrToken, false);
    }

    @Override
    public void onError(int code, String msg) {
        fragment.showInfoDialog();
    }
}
