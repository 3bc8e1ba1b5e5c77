/*
 * Screen callbacks for sign-up: terms dialog, country code and list, input errors, code-sent and
 * verification prompts, step changes and final success.
 */
package app.account;

import app.model2.GroupMember;
import app.page.BaseView;

import java.util.List;

public interface SignUpView extends BaseView {
    void showTermsDialog();

    void showCountryCode(int code);

    void refreshView();

    void showCountryList(List<String> list);

    void showInvalidInput();

    void showCodeSent(String account, GroupMember currentMember);

    void showVerificationInput();

    void showNextStep();

    void showSignUpSuccess();

    void showEmailError();

    void showPhoneError();
}
