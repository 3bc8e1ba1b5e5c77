/*
 * Connects the signature dialog to the profile interactor. initialize obtains the service and
 * records initials or signature mode, and must run before attachView or any other call. attachView
 * picks which stored image path to show and pushes it to the view. Uploads send a new image path
 * and, on success, hand a logging listener to the profile interactor. Deletes show progress, clear
 * on the server and forward the outcome to the caller's callback.
 */
package signature2;

import app.interactor.AppContext;
import app.interactor.BoardFlowService;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.Entity;
import app.page.BasePresenter;

import android.text.TextUtils;

import com.belrazo.util.Log;

public class SignaturePresenter extends BasePresenter<SignatureView,Boolean>
        implements SignatureService {
    private static final String TAG = "b";
    /**
     * Mode from initialize: true for initials, false for signature; only attachView reads it.
     */
    private boolean isInitial;
    /**
     * Profile interactor used as the flow service; null until initialize runs.
     */
    BoardFlowService api;

    /**
     * Update User Initials
     *
     * @param signaturePath image path
     */
    @Override
    public void updateInitials(String signaturePath) {
        // Failures are only logged and success starts syncInitials; the view is not told either
        // way.
        api.setFlowMember(signaturePath, "", new ResultCallback<Void>() {
            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "updateUserInitials - onError() called with: errorCode = {}, message = {}",
                        errorCode, errorMessage);
            }

            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "updateUserInitials - onCompleted() called with: response = {}", aVoid);
                syncInitials();
            }
        });
    }

    @Override
    public void deleteInitials(ResultCallback<Void> callback) {
        Log.i(TAG, "deleteInitials() called with: callback = {}", callback);
        // Progress is shown before the request and hidden in both outcomes before the caller's
        // callback runs.
        showProgress();
        api.clearUserInitials(new ResultCallback<Void>() {
            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "deleteInitials - onError() called with: errorCode = {}, message = {}",
                        errorCode, errorMessage);
                hideProgress();
                showError(errorMessage);
                callback.onError2(errorCode, errorMessage);
            }

            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "deleteInitials - onCompleted() called with: response = {}", aVoid);
                hideProgress();
                callback.onSuccess(aVoid);
            }
        });
    }

    /**
     * Registers a new listener with the profile interactor on every call; its callbacks only log.
     */
    public void syncInitials() {
        MyProfileInteractorImpl.getInstance().addActivityListener(new Entity.Callback() {
            @Override
            public void onProgress(String requestId, long current, long max) {

            }

            @Override
            public void onSuccess(String requestId, String responseStr) {
                Log.i(TAG, "onComplete() called with: requestId = {}, result = {}",
                        requestId, responseStr);
            }

            @Override
            public void onError(String requestId, int error, String errorMessage) {
                Log.e(TAG, "onError() called with: requestId = {}, errorCode = {}, errorMessage = {}",
                        requestId, error, errorMessage);
            }
        });
    }

    /**
     * Called after a successful signature upload; the listener passed here only logs.
     */
    public void syncSignature() {
        MyProfileInteractorImpl.getInstance().removeActivityListener(new Entity.Callback() {
            @Override
            public void onProgress(String requestId, long current, long max) {

            }

            @Override
            public void onSuccess(String requestId, String responseStr) {
                Log.i(TAG, "onComplete() called with: requestId = {}, result = {}",
                        requestId, responseStr);

            }

            @Override
            public void onError(String requestId, int error, String errorMessage) {
                Log.e(TAG, "onError() called with: requestId = {}, errorCode = {}, errorMessage = {}",
                        requestId, error, errorMessage);
            }
        });
    }

    @Override
    public void initialize(Boolean isInitial) {
        // api must be set here before attachView or any update or delete call, since they all
        // dereference it. A null isInitial throws on unboxing.
        api = createApi();
        this.isInitial = isInitial;
    }

    /**
     * Package-private; returns the profile interactor singleton, which serves as the
     * BoardFlowService.
     */
    BoardFlowService createApi(){
         return MyProfileInteractorImpl.getInstance();
    }


    @Override
    public void attachView(SignatureView signatureView) {
        super.attachView(signatureView);
        // Initials: the session's initials path is shown when api.isBookmarked() or the session is
        // synced, and null otherwise.
        if (isInitial) {
            if(api.isBookmarked()||AppContext.getSession().isSyncedToServer())
            {
                if (view != null) {
                    view.showSavedSignature(AppContext.getSession().getInitialsPath());
                }
            }
            else
            {
                if (view != null) {
                    view.showSavedSignature(null);
                }
            }

        } else {
            // Signature: when api.isDeleted() or the session is synced, the session path is shown
            // if set, else api.getFlowDescription(). For example, a synced session with an empty
            // signature path shows getFlowDescription(). Otherwise null is shown.
            if(api.isDeleted()||AppContext.getSession().isSyncedToServer())
            {
                if(TextUtils.isEmpty( AppContext.getSession().getSignaturePath()))
                {
                    if (view != null) {
                        view.showSavedSignature(api.getFlowDescription());
                    }
                }
                else {
                    if (view != null) {
                        view.showSavedSignature(AppContext.getSession().getSignaturePath());
                    }
                }
            }
            else
            {
                if (view != null) {
                    view.showSavedSignature(null);
                }
            }

        }
    }

    @Override
    public void updateSignature(String signaturePath, int isDefaultSignature) {
        // The second argument is forwarded unchanged. Failures are only logged and success starts
        // syncSignature.
        api.setFlowPriority(signaturePath, isDefaultSignature, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "updateUserSignature - onCompleted() called with: response = {}", aVoid);
                syncSignature();
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "updateUserSignature - onError() called with: errorCode = {}, message = {}",
                        errorCode, errorMessage);
            }
        });
    }

    @Override
    public void deleteSignature(ResultCallback<Void> callback) {
        Log.i(TAG, "deleteSignature() called with: callback = {}", callback);
        showProgress();
        // Same flow as deleteInitials: progress hidden and error shown before callback is told,
        // so callback must be non-null.
        api.clearUserSignature(new ResultCallback<Void>() {
            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "deleteSignature - onError() called with: errorCode = {}, message = {}",
                        errorCode, errorMessage);
                hideProgress();
                showError(errorMessage);
                callback.onError2(errorCode, errorMessage);
            }

            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "deleteSignature - onCompleted() called with: response = {}", aVoid);
                hideProgress();
                callback.onSuccess(aVoid);
            }
        });
    }
}
