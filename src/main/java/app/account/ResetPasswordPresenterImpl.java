/*
 * Drives the reset-password screen. Each request calls LoginInteractor or the session manager
 * asynchronously and passes the outcome to the attached ResetPasswordView. apiClient is assigned
 * only in attachView, so a request made before that dereferences null. Every callback checks the
 * view for null, so a result that arrives after the view is gone is dropped without error. Both
 * reset paths show progress before the call and hide it on either outcome. They differ only in the
 * inputs they send and in which error method the view receives.
 */
package app.account;

import app.page.BasePresenter;

import app.model2.Group2;
import app.interactor.LoginInteractor;
import app.interactor.ResultCallback;
import app.binder2.MepCoreManager;
import app.core.InteractorFactory;

import com.belrazo.util.Log;

import protocol.ResponseData;

public class ResetPasswordPresenterImpl extends BasePresenter<ResetPasswordView, Void> implements ResetPasswordPresenter {
    /**
     * Fetched from InteractorFactory on every attachView, so attaching again replaces the previous
     * instance.
     */
    private LoginInteractor apiClient;

    @Override
    public void attachView(ResetPasswordView view) {
        super.attachView(view);
        apiClient = InteractorFactory.getInstance().getContactInteractor();
    }

    @Override
    public void resetPassword(String countryCode, String user, boolean isPhone, String verificationCode, String newPassword) {
        // Only the account and the phone flag are logged. The verification code and the new
        // password are not.
        Log.d("SetNPPresenter", "resetP(), account={}, isPhoneNum={},", user, isPhone);
        if (view != null) {
            view.showProgress();
        }
        // The phone flag and the country code go straight to the interactor. This presenter does
        // no validation of its own.
        apiClient.resetPasswordWithCode(countryCode, user, isPhone, verificationCode, newPassword, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                Log.d("SetNPPresenter", "resetP onCompleted");
                if (view != null) {
                    view.hideProgress();
                    view.showResetSuccess();
                }
            }

            @Override
            public void onError2(int errCode, String message) {
                Log.e("SetNPPresenter", "resetP onError, errorCode={}, message={}", errCode, message);
                if (view != null) {
                    view.hideProgress();
                    // A failure of a code-based reset goes to showResetError, while a token reset
                    // reports through showTokenResetError.
                    view.showResetError(errCode, message);
                }
            }
        });
    }

    @Override
    public void fetchPasswordRule(String domain) {
        // A null rule, or a missing view, means nothing is shown. A failure is only logged, and
        // the view is never told about it.
        apiClient.getPasswordRule(domain, new ResultCallback<ResponseData>() {
            @Override
            public void onSuccess(ResponseData passwordRule) {
                if (passwordRule != null && view != null) {
                    view.showPasswordRule(passwordRule);
                }
            }

            @Override
            public void onError2(int errCode, String message) {
                Log.e("SetNPPresenter", "getPasswordRule, errorCode={}, message={}", errCode, message);
            }
        });
    }

    @Override
    public void setServerUrl(String serverUrl) {
        // Null, empty or whitespace-only input skips the network and shows the group already held
        // by the session. Both branches return, so the lookup below runs only for a non-blank
        // address.
        if (serverUrl == null || serverUrl.trim().length() == 0) {
            if (view != null) {
                view.showServerInfo(MepCoreManager.getInstance().getSessionManager().getCurrentGroup());
                return;
            }
            return;
        }
        if (!serverUrl.startsWith("http")) {
            serverUrl = "https://" + serverUrl;
        }
        MepCoreManager.getInstance().getSessionManager().fetchServerInfo(serverUrl, new ResultCallback<Group2>() {
            @Override
            public void onSuccess(Group2 serverConfig) {
                if (view != null) {
                    view.showServerInfo(serverConfig);
                }
            }

            @Override
            public void onError2(int errCode, String message) {
                if (view != null) {
                    // A lookup failure reaches the view as showServerInfo(null), so the view has
                    // to accept a null config.
                    view.showServerInfo(null);
                }
            }
        });
    }

    @Override
    public void resetPasswordWithToken(String account, String token, String newPassword) {
        Log.d("SetNPPresenter", "resetP()");
        if (view != null) {
            view.showProgress();
        }
        apiClient.resetPasswordWithToken(account, token, newPassword, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                Log.d("SetNPPresenter", "resetP onCompleted");
                if (view != null) {
                    view.hideProgress();
                    view.showResetSuccess();
                }
            }

            @Override
            public void onError2(int errCode, String message) {
                Log.e("SetNPPresenter", "resetP onError, errorCode={}, message={}", errCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.showTokenResetError(errCode, message);
                }
            }
        });
    }
}
