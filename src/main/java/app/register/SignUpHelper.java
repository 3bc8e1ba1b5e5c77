package app.register;

import android.app.Activity;
import android.os.Bundle;

import app.core.InteractorFactory;
import app.interactor.AppContext;
import app.interactor.ResultCallback;
import com.belrazo.util.Log;

/**
 * Signs a user who has verified an address that is already registered in to the domain with the
 * password of the sign-up form (type 100: the identifier is an email, 300: a phone number).
 */
public class SignUpHelper {

    private static final String TAG = "SignUpHelper";

    /** The arguments of the sign-up page that last completed. */
    private static Bundle signUpArgs;

    public interface SignUpCallback {
        void onSuccess(String email, String phone, String referenceID, int org);

        void onComplete();
    }

    private final Activity activity;

    public SignUpHelper(Activity activity) {
        this.activity = activity;
    }

    public void startSignUp(String domain, String identifier, String password, int type, final SignUpCallback callback) {
        final String email = type == 300 ? null : identifier;
        final String phone = type == 300 ? identifier : null;
        AppContext.onboardByDomain(domain, AppContext.getAppId());
        InteractorFactory.getInstance().getContactInteractor().loginWithLocal2(email, phone, password, null, null, false,
                null, null, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        callback.onSuccess(email, phone, null, type);
                        callback.onComplete();
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(TAG, "startSignUp(), errorCode={}, message={}", errorCode, message);
                        callback.onComplete();
                    }
                });
    }

    public static void saveSignUpArgs(Bundle args) {
        signUpArgs = args;
    }
}
