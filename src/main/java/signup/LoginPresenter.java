/*
 * Package-private contract between the sign-in / sign-up page and its presenter: the view is
 * attached before requests and detached after them, and cleanup() releases the presenter.
 */
package signup;

import app.model2.Group2;

/**
 * The sign-in / sign-up steps that LoginFragment asks for (BinderLoginPresenter).
 */
interface LoginPresenter {

    /**
     * Pairs with detachView(); calls made in between can reach the page.
     */
    void attachView(LoginView view);

    void detachView();

    /**
     * Takes a Void, so callers can only pass null.
     */
    void loadGroup(Void ignored);

    void loadInfo(String accountId);

    void submitProfile(String firstName, String lastName, String companyName, String countryName, String countryCode, String verificationCode);

    void verifyCode(String verificationCode);

    /**
     * Sign-up by email; signUpWithPhone also takes the phone number.
     */
    void signUp(String firstName, String lastName, String password, String companyName, String zone, String verificationCode);

    void signUpWithPhone(String firstName, String lastName, String password, String companyName, String phoneNumber, String zone, String verificationCode);

    void sendEmailCode(String email);

    void sendPhoneCode(String phoneNumber);

    void setEmail(String email);

    void resendCode();

    Group2 getGroup();

    boolean isPasswordShowButtonEnabled();

    boolean canSignUpWithPhone();

    boolean isClientNameEditable();

    String getOrgBrandName();

    boolean isEmailVerificationIgnored();

    boolean isPhoneNumberSignUpEnabled();

    boolean isPhoneLogin();

    void cleanup();
}
