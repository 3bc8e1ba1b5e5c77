/*
 * Package-private set of callbacks the presenter uses to drive the page: dialogs, the
 * code-verification steps, the resend countdown and finishing the activity.
 */
package signup;

import android.app.Activity;

import app.model2.GroupMember;
import app.page.BaseView;
import protocol.ResponseData;

/**
 * The sign-in / sign-up page that BinderLoginPresenter drives (LoginFragment).
 */
interface LoginView extends BaseView {

    Activity getActivity();

    void setPasswordRules(ResponseData vo);

    /**
     * Shows the retry dialog and receives the action to retry.
     */
    void showRetryDialog(Runnable runnable);

    /**
     * The flag tells an expired code apart from another verification failure.
     */
    void onVerifyFailed(boolean expired);

    void onCodeSent(String email, String phone);

    void showInfoDialog();

    void onSignUpAccountFound(GroupMember pendingItem);

    void signUp(boolean phone);

    void showCodeError(int error);

    void resetVerifyCode();

    /**
     * Pairs with stopResendCountdown().
     */
    void startResendCountdown();

    void stopResendCountdown();

    void showResendWait();

    void showPhoneStep();

    void showLeaveDialog();

    void showSuccessStep();

    void showAccountNotFound();

    void finishActivity();
}
