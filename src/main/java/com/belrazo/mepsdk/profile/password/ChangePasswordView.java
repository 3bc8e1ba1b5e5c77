/*
 * What the presenter can call back on the password activity: errors, success, the code prompt and
 * the verification result.
 */
package com.belrazo.mepsdk.profile.password;

import app.page.BaseView;

interface ChangePasswordView extends BaseView {

    void showError(int errorCode, String info);

    void onSuccess();

    void showPasswordPrompt(String account, boolean isPhoneNumber, boolean sendCode);

    void onVerifyResult(boolean isSuccess, String verifyPassword);
}
