/*
 * Receives either the address a code was sent to or an error code.
 */
package app.account;

import app.page.BaseView;

public interface VerificationView extends BaseView {
    void showVerificationCode(String address, boolean isPhoneAccount);

    void showError(int errCode);
}
