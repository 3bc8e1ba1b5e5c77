/*
 * Loads single sign-on settings and the organisation for a domain, keeping the latest results in
 * LiveData. fetchSsoOption retrieves the SSO option, stores it, then calls fetchOrgId for the same
 * domain. fetchOrgId fetches the group by domain and stores both the group and its org id. The
 * getters return these stored values, which are null until the matching fetch has succeeded.
 */
package app.util;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.binder2.MepCoreManager;
import app.core.InteractorFactory;
import app.interactor.ResultCallback;
import app.model2.Group2;
import app.model2.SsoOption;

import com.belrazo.util.Log;

public class SsoViewModel extends AndroidViewModel {
    private static final String TAG = "M0SSOViewModel";
    private final MutableLiveData<Group2> groupLiveData;
    private final MutableLiveData<String> orgIdLiveData;
    private final MutableLiveData<SsoOption> ssoOptionLiveData;

    public SsoViewModel(Application application) {
        super(application);
        this.ssoOptionLiveData = new MutableLiveData<>();
        this.orgIdLiveData = new MutableLiveData<>();
        this.groupLiveData = new MutableLiveData<>();
    }

    /**
     * The group and its org id are both stored before the caller's callback runs, so getGroup and
     * getOrgId already return the new values inside onSuccess. Errors are logged and forwarded,
     * and values stored by an earlier call are left in place.
     */
    public void fetchOrgId(final String domain, final ResultCallback<String> resultCallback) {
        Log.d(TAG, "fetchGroupObject(), domain={}", domain);
        MepCoreManager.getInstance().getSessionManager().getGroupByDomain(domain, new ResultCallback<Group2>() {
            @Override
            public void onSuccess(Group2 group2) {
                Log.d(SsoViewModel.TAG, "fetchOrgId() onCompleted");
                SsoViewModel.this.groupLiveData.setValue(group2);
                SsoViewModel.this.orgIdLiveData.setValue(group2.getOrgId());
                ResultCallback resultCallback2 = resultCallback;
                if (resultCallback2 != null) {
                    resultCallback2.onSuccess(group2.getOrgId());
                }
            }

            @Override
            public void onError2(int i, String str2) {
                Log.e(SsoViewModel.TAG, "fetchOrgId() onError, errorCode={}, message={}", Integer.valueOf(i), str2);
                ResultCallback resultCallback2 = resultCallback;
                if (resultCallback2 != null) {
                    resultCallback2.onError2(i, str2);
                }
            }
        });
    }

    /**
     * The caller's success waits for both requests: the SSO option is stored first, then the org
     * id lookup runs, and only its success reports that option. If the org id lookup fails, the
     * caller gets that error even though the new SSO option has already been stored.
     */
    public void fetchSsoOption(final String domain, final ResultCallback<SsoOption> resultCallback) {
        Log.d(TAG, "fetchSsoOption(), domain={}", domain);
        InteractorFactory.getInstance().getContactInteractor().retrieveSsoOptions(domain, new ResultCallback<SsoOption>() {
            @Override
            public void onSuccess(final SsoOption ssoOption) {
                Log.d(SsoViewModel.TAG, "fetchSsoOption() onCompleted, {}", ssoOption);
                SsoViewModel.this.ssoOptionLiveData.setValue(ssoOption);
                SsoViewModel.this.fetchOrgId(domain, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String str2) {
                        ResultCallback resultCallback2 = resultCallback;
                        if (resultCallback2 != null) {
                            resultCallback2.onSuccess(ssoOption);
                        }
                    }

                    @Override
                    public void onError2(int i, String str2) {
                        ResultCallback resultCallback2 = resultCallback;
                        if (resultCallback2 != null) {
                            resultCallback2.onError2(i, str2);
                        }
                    }
                });
            }

            @Override
            public void onError2(int i, String str2) {
                Log.e(SsoViewModel.TAG, "fetchSsoOption() onError, errorCode={}, message={}", Integer.valueOf(i), str2);
                ResultCallback resultCallback2 = resultCallback;
                if (resultCallback2 != null) {
                    resultCallback2.onError2(i, str2);
                }
            }
        });
    }

    /**
     * Each getter returns the last value stored by a successful fetch, or null before one.
     */
    public Group2 getGroup() {
        return this.groupLiveData.getValue();
    }

    public String getOrgId() {
        return this.orgIdLiveData.getValue();
    }

    public SsoOption getSsoOption() {
        return this.ssoOptionLiveData.getValue();
    }
}
