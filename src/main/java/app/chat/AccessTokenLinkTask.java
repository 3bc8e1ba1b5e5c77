/*
 * Links the session with an access token through the contact interactor. On success it resets
 * branding, records the active time and clears the domain's session timeout. If the profile has a
 * flow id, it opens a Group2 for that flow and waits for the subscription before reporting
 * success; otherwise it reports success at once. Link failures reach resultCallback with the error
 * code mapped twice.
 */
package app.chat;

import app.core.ErrorMapper;
import app.core.InteractorFactory;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.Group2;
import app.res.MEPClient;
import app.workflow.ServiceLocator;

import branding.OrgBranding;

import android.text.TextUtils;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

import app.session.UserSession;

import app.callback.BooleanCallback;

/**
 * Links the session using an access token; resultCallback gets success or a mapped error.
 */
public class AccessTokenLinkTask extends CallbackTask<String, Void> {
    /**
     * Receives the outcome, because the base callback is set to null. When this field is null,
     * results are dropped.
     */
    private BooleanCallback<Void> resultCallback;

    public AccessTokenLinkTask(BooleanCallback<Void> callback) {
        super(null);
        this.resultCallback = callback;
    }

    @Override
    public void execute(String accessToken) {
        InteractorFactory.getInstance().getContactInteractor().linkWithAccessToken(accessToken, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                OrgBranding.getInstance().reset();
                Log.i("LinkWithAccessToken", "linkWithAccessToken: success");
                MEPClient.saveLastActiveTime(System.currentTimeMillis());
                AccountManager.removeSessionTimeout(UserSession.getInstance().getDomain());
                // A non-empty flow id holds back success until the group subscription answers.
                if (!TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getFlowId())) {
                    final Group2 group = new Group2(ServiceLocator.getSdkClient(), MyProfileInteractorImpl.getInstance().getFlowId());
                    group.addListener(new Group2.GroupListener() {
                        @Override
                        public void onSubscribed() {
                            // The group is released as soon as the subscription answers; it is not
                            // kept past this point.
                            group.release();
                            if (AccessTokenLinkTask.this.resultCallback != null) {
                                AccessTokenLinkTask.this.resultCallback.onSuccess(null);
                            }
                        }

                        @Override
                        public void onError(int resultCode, String errorMsg) {
                            // A subscription error is not passed on: resultCallback still gets
                            // onSuccess, since the link call itself has already succeeded.
                            group.release();
                            if (AccessTokenLinkTask.this.resultCallback != null) {
                                AccessTokenLinkTask.this.resultCallback.onSuccess(null);
                            }
                        }

                        @Override
                        public void onGroupUpdated() {
                        }
                    });
                } else if (AccessTokenLinkTask.this.resultCallback != null) {
                    // With no flow id, success is reported without opening any group.
                    AccessTokenLinkTask.this.resultCallback.onSuccess(null);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e("LinkWithAccessToken", "linkWithAccessToken: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                if (AccessTokenLinkTask.this.resultCallback != null) {
                    // The raw code goes through ErrorMapper first, then MEPClient.mapErrorCode,
                    // before resultCallback sees it.
                    AccessTokenLinkTask.this.resultCallback.onError(MEPClient.mapErrorCode(ErrorMapper.mapErrorCode(errorCode)), errorMsg);
                }
            }
        });
    }
}
