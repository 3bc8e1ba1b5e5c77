/*
 * Contract for the password-reset screen: reset by verification code or by token, fetch a domain's
 * password rule, and resolve a server address.
 */
package app.account;

import app.page.Presenter;

public interface ResetPasswordPresenter extends Presenter<ResetPasswordView, Void> {
    void resetPassword(String countyCode, String account, boolean isPhoneNum, String verifyCode, String newPwd);

    void fetchPasswordRule(String domain);

    void setServerUrl(String serverUrl);

    void resetPasswordWithToken(String account, String token, String newPassword);
}
