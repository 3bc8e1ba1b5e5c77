/*
 * Decides whether sign-up needs the terms dialog once the org group has been fetched. A group that
 * hides the terms policy submits at once, and any other group shows the dialog first. If the fetch
 * fails, the session's current group makes the same choice.
 */
package signup;

import app.binder2.MepCoreManager;
import app.interactor.ResultCallback;
import app.model2.Group2;

class AccountCheckCallback implements ResultCallback<Group2> {
    final LoginFragment fragment;

    AccountCheckCallback(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(final Group2 group2) {
        if (group2.isTermsPolicyHidden())    {
            fragment.submitSignUp();
        } else {
            fragment.showTermsDialog();
        }
    }

    @Override
    public void onError2(int error, String message) {
        // Fall back to the current org's terms setting.
        if (MepCoreManager.getInstance().getSessionManager().getCurrentGroup().isTermsPolicyHidden()) {
            fragment.submitSignUp();
            return;
        }

        fragment.showTermsDialog();
    }
}
