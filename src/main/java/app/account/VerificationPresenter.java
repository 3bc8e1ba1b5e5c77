package app.account;

import app.model2.GroupMember2;
import app.page.Presenter;

/**
 * Presenter for requesting a verification code by email or phone.
 */
public interface VerificationPresenter extends Presenter<VerificationView, Void> {
    boolean isPhoneAccount();

    boolean isEmailAccount();

    void fetchVerificationCode(String email, String phone);

    GroupMember2 getSettings();
}
