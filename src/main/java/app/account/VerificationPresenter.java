/*
 * Contract for sending a verification code by email or SMS, and for reading the account type and
 * the current user.
 */
package app.account;

import app.model2.CurrentUser;
import app.page.Presenter;

public interface VerificationPresenter extends Presenter<VerificationView, Void> {
    boolean isPhoneAccount();

    boolean isEmailAccount();

    void fetchVerificationCode(String email, String phone);

    CurrentUser getSettings();
}
