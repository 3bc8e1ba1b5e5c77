/*
 * Contract for sign-up: two submission calls, one for account details and one for profile, plus
 * terms state, email check and country selection.
 */
package app.account;

import app.page.Presenter;

public interface SignUpPresenter extends Presenter<SignUpView, Void> {
    void submitAccountInfo(String account, String countryCode, String phone);

    void submitProfile(String firstName, String lastName, String password, String company, String code);

    boolean isTermsAccepted();

    void checkEmail(String account);

    void selectCountry(int countryCode);
}
