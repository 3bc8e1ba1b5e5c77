package recovery;

import app.model2.GroupMember;

/**
 * The host of the password-reset pages, which opens the next page of the reset.
 */
public interface ForgotPasswordNavigator {

    void showVerifyCode(String domain, String account, boolean isPhone, boolean isNeedBack);

    void showSignUp(String domain, GroupMember user, boolean isPhone, String account);

    void showSignIn(String emailPhone, String domain, boolean isPhone, String firstName, String lastName);
}
