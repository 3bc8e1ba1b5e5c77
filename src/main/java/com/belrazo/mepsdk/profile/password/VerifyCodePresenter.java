/*
 * Runs the code requests for VerifyCodeFragment through a LoginInteractor and reports each outcome
 * back through SignUpView calls. It is built for one email or one phone; phone mode, returned by
 * isTermsAccepted, holds only when the email is empty and the phone is not. Codes are sent through
 * selectCountry or submitAccountInfo, a typed code is checked through checkEmail, and a contact's
 * list is looked up through submitProfile. Each request first shows progress on the view, and
 * every callback skips its view calls when no view is attached.
 */
package com.belrazo.mepsdk.profile.password;

import app.page.BasePresenter;

import android.text.TextUtils;

import app.account.SignUpPresenter;
import app.account.SignUpView;
import app.interactor.ResultCallback;
import app.interactor.LoginInteractor;
import app.core.InteractorFactory;
import app.model2.GroupMember;

import com.belrazo.util.Log;

import java.util.List;

final class VerifyCodePresenter extends BasePresenter<SignUpView, Void> implements SignUpPresenter {
    private static final String TAG = "i";

    private final LoginInteractor apiService;

    private String domain;
    private final String email;
    private final String phone;
    private final String qrToken;

    /**
     * Fixed at construction; when both email and phone are given, email wins here too, matching
     * checkEmail and selectCountry.
     */
    private boolean phoneMode = false;

    private VerifyCodePresenter(final String domain, final String email, final String phone, String qrToken) {
        apiService = InteractorFactory.getInstance().getContactInteractor();
        this.domain = domain;
        this.email = email;
        this.phone = phone;
        this.qrToken = qrToken;
        phoneMode = TextUtils.isEmpty(email) && !TextUtils.isEmpty(phone);
    }

    static VerifyCodePresenter forEmail(final String domain, final String email, String qrToken) {
        return new VerifyCodePresenter(domain, email, null, qrToken);
    }

    static VerifyCodePresenter forPhone(final String domain, final String phone, String qrToken) {
        return new VerifyCodePresenter(domain, null, phone, qrToken);
    }

    @Override
    public void attachView(SignUpView v) {
        super.attachView(v);
    }

    /**
     * Uses the passed domain, email and phone rather than the fields, and no token. On success the
     * view is reset and the resend wait starts. On failure, 3000 gets the rejected dialog and any
     * other code a dialog chosen by that code; both paths then reset the input and restore resend.
     */
    @Override
    public void submitAccountInfo(String domain, String email, String phoneNumber) {
        if (view != null) {
            view.showProgress();
        }

        apiService.resendGlobalVerificationCode(
                domain, email, phoneNumber, new ResultCallback<Void>() {

                    @Override
                    public void onSuccess(Void result) {
                        Log.d(TAG, "fetchGlobalVerificationCode() onComplete");
                        if (view != null) {
                            view.hideProgress();
                            view.showInvalidInput();
                            view.showSignUpSuccess();
                        }
                    }

                    @Override
                    public void onError2(int code, String message) {
                        Log.e(TAG, "fetchGlobalVerificationCode() onError, errorCode={}, message={}", code, message);
                        if (view != null) {
                            view.hideProgress();
                            if (code == 3000) {
                                view.refreshView();
                            } else {
                                view.showCountryCode(code);
                            }
                            view.showInvalidInput();
                            view.showEmailError();
                        }
                    }
                }
        );
    }

    /**
     * token carries the code the user typed and region carries the app id; a list result goes to
     * showCountryList.
     */
    @Override
    public void submitProfile(String domain, String email, String phoneNumber, String token, final String region) {
        Log.d(TAG, "lookUpOrgsByEmailOrPhoneNumber(), domain={}, appId={}", domain, region);

        if (view != null) {
            view.showProgress();
        }

        apiService.lookUpOrgsByEmailOrPhoneNumber(
                domain, email, phoneNumber, token, region, new ResultCallback<List<String>>() {

                    @Override
                    public void onSuccess(List<String> countries) {
                        Log.d(TAG, "lookUpOrgsByEmailOrPhoneNumber() onCompleted");
                        if (view != null) {
                            view.hideProgress();
                            view.showCountryList(countries);
                        }
                    }

                    @Override
                    public void onError2(int code, String message) {
                        Log.e(
                                TAG,
                                "lookUpOrgsByEmailOrPhoneNumber() onError, errorCode={}, message={}",
                                code,
                                message);
                        if (view == null) {
                            return;
                        }
                        view.hideProgress();
                        // Input is re-enabled first. Then 400 and 2070 each show their own message
                        // with the code marked wrong, 3000 shows the rejected dialog, and any
                        // other code a dialog chosen by that code; both of those last two are
                        // followed by showPhoneError.
                        view.showNextStep();
                        if (code == 400) {
                            view.showTermsDialog();
                        } else if (code == 2070) {
                            view.showVerificationInput();
                        } else if (code == 3000) {
                            view.refreshView();
                            view.showPhoneError();
                        } else {
                            view.showCountryCode(code);
                            view.showPhoneError();
                        }
                    }
                });
    }

    @Override
    public boolean isTermsAccepted() {
        return phoneMode;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    /**
     * Verifies the typed code against this presenter's own contact, email first. The callback
     * keeps the code so the success path can hand it on with the returned member. Error handling
     * matches submitProfile.
     */
    @Override
    public void checkEmail(String token) {
        if (view != null) {
            view.showProgress();
        }

        final String verificationCode = token;
        final ResultCallback<GroupMember> callback = new ResultCallback<GroupMember>() {
            @Override
            public void onSuccess(GroupMember member) {
                Log.d(TAG, "verifyCode() onCompleted, member={}", member);

                if (view != null) {
                    view.hideProgress();
                    view.showCodeSent(verificationCode, member);
                }
            }

            @Override
            public void onError2(int code, String message) {
                Log.w(TAG, "verifyCode() onError, errorCode={}, message={}", code, message);
                if (view == null) {
                    return;
                }
                view.hideProgress();
                view.showNextStep();
                if (code == 400) {
                    view.showTermsDialog();
                } else if (code == 2070) {
                    view.showVerificationInput();
                } else if (code == 3000) {
                    view.refreshView();
                    view.showPhoneError();
                } else {
                    view.showCountryCode(code);
                    view.showPhoneError();
                }
            }
        };

        // If both email and phone are empty, no request is made.
        if (!TextUtils.isEmpty(email)) {
            apiService.verifyLocalEmailCode(domain, null, email, token, callback);
        } else if (!TextUtils.isEmpty(phone)) {
            apiService.verifyLocalSmsCode(domain, null, phone, token, callback);
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }

    /**
     * Sends a code to this presenter's contact with the QR token given at construction, forwarding
     * actionType unchanged. The success and failure paths match submitAccountInfo.
     */
    @Override
    public void selectCountry(int actionType) {
        if (view != null) {
            view.showProgress();
        }

        final ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view == null) {
                    return;
                }
                view.hideProgress();
                view.showInvalidInput();
                view.showSignUpSuccess();
            }

            @Override
            public void onError2(int code, String message) {
                if (view == null) {
                    return;
                }
                view.hideProgress();
                if (code == 3000) {
                    view.refreshView();
                } else {
                    view.showCountryCode(code);
                }
                view.showInvalidInput();
                view.showEmailError();
            }
        };

        if (!TextUtils.isEmpty(email)) {
            apiService.sendLocalEmailCode(domain, null, email, qrToken, actionType, callback);
        } else if (!TextUtils.isEmpty(phone)) {
            apiService.sendLocalSmsCode(domain, null, phone, qrToken, actionType, callback);
        }
    }
}
