/*
 * Sends a verification code to either an email address or a phone number, and reports the result
 * to the VerificationView. Whether the account counts as phone or email is read from the current
 * group's phone sign-up flag. Both services are fetched in attachView. fetchVerificationCode
 * builds one callback that serves both the email and the SMS branch.
 */
package app.account;

import android.text.TextUtils;

import app.core.InteractorFactory;
import app.interactor.BoardFlowService;
import app.interactor.LoginInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.binder2.MepCoreManager;
import app.model2.CurrentUser;
import app.page.BasePresenter;

import com.belrazo.util.Log;

public class VerificationPresenterImpl extends BasePresenter<VerificationView, Void> implements VerificationPresenter {
    private LoginInteractor apiClient;
    /**
     * Used only by getSettings to return the current user.
     */
    private BoardFlowService configService;

    /**
     * The services are obtained only here. Calling fetchVerificationCode before attachView
     * dereferences a null apiClient.
     */
    @Override
    public void attachView(VerificationView view) {
        super.attachView(view);

        configService = MyProfileInteractorImpl.getInstance();
        apiClient = InteractorFactory.getInstance().getContactInteractor();
    }

    @Override
    public boolean isPhoneAccount() {
        return MepCoreManager.getInstance().getSessionManager().getCurrentGroup().canSignUpWithPhone();
    }

    @Override
    public boolean isEmailAccount() {
        // Defined as the exact negation of isPhoneAccount, so every group counts as exactly one of
        // the two types.
        return !isPhoneAccount();
    }

    @Override
    public void fetchVerificationCode(final String email, final String phone) {
        if (view != null) {
            view.showProgress();
        }
        final boolean isPhone = TextUtils.isEmpty(email) && !TextUtils.isEmpty(phone);
        ResultCallback<Void> callback = new ResultCallback<Void>() {

            @Override
            public void onSuccess(Void v) {
                Log.d("FPPresenter", "fetchVerificationCode() onCompleted");
                if (view != null) {
                    view.hideProgress();
                    // Shows the address the code was actually sent to, together with the channel
                    // flag computed before the request.
                    view.showVerificationCode(isPhone ? phone : email, isPhone);
                }
            }

            @Override
            public void onError2(int errCode, String message) {
                Log.e("FPPresenter", "fetchVerificationCode() onError, errorCode={}, message={}", errCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.showError(errCode);
                }
            }
        };
        // The two branches pass identical arguments apart from the address, so only the delivery
        // channel differs.
        if (!isPhone) {
            apiClient.sendLocalEmailCode(null, null, email, null, 2, callback);
        } else {
            apiClient.sendLocalSmsCode(null, null, phone, null, 2, callback);
        }
    }

    @Override
    public CurrentUser getSettings() {
        return configService.getCurrentUser();
    }
}
