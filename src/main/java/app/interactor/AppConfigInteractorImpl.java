/*
 * Reads app configuration through the SDK client captured at construction. getWebAppId looks up
 * the web app id for the current profile's flow id once and keeps it in an in-memory map.
 * fetchAppConfig sends READ_APP_CONFIG and builds an AppConfig from the reply. isM0App2 reuses
 * fetchAppConfig and passes on only the isM0App flag, or the error unchanged.
 */
package app.interactor;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.model2.AppConfig;
import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;
import app.workflow.ServiceLocator;

public class AppConfigInteractorImpl implements AppConfigInteractor {

    private SdkClient client = ServiceLocator.getSdkClient();

    /**
     * Keyed by config name; only "webapp_id" is stored here, and a stored null still counts as
     * present.
     */
    private Map<String, Object> cache = new HashMap<>();

    @Override
    public String getWebAppId() {
        String webAppId = null;
        // Uses containsKey rather than a null check, so if the first lookup returned null, that
        // null is cached and returned without asking the client again.
        if (cache.containsKey("webapp_id")) {
            webAppId = (String) cache.get("webapp_id");
        } else {
            // With no client nothing is cached, so a later call tries the lookup again.
            if (client != null) {
                // The empty string is passed as the second argument; the user id comes from
                // getCurrentUserId and may be null.
                webAppId = client.getConfigValue(getCurrentUserId(), "", "webapp_id");
                cache.put("webapp_id", webAppId);
            }
        }
        Log.d("AppConfigInteractorImpl", "getWebAppId(), return {}", webAppId);
        return webAppId;
    }

    @Override
    public void isM0App2(String webAppId, final ResultCallback<Boolean> callback) {
        Log.d("AppConfigInteractorImpl", "isM0App(), webAppId={}", webAppId);

        fetchAppConfig(webAppId, new ResultCallback<AppConfig>() {

            @Override
            public void onSuccess(AppConfig response) {
                Log.d("AppConfigInteractorImpl", "isM0App() onCompleted, resposne={}", response.toString());
                if(callback != null) {
                    callback.onSuccess(response.isM0App());
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.w("AppConfigInteractorImpl", "isM0App() onError, errorCode={}, message={}", errorCode, errorMessage);
                if(callback != null) {
                    callback.onError2(errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void fetchAppConfig(String webAppId, final ResultCallback<AppConfig> callback) {
        Log.d("AppConfigInteractorImpl", "fetchAppConfig(), webAppId={}", webAppId);

        // Fails synchronously with an exception, instead of reporting through callback, when there
        // is no client.
        if (client == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        Request req = new Request("READ_APP_CONFIG");
        req.setRequestId(UUID.randomUUID().toString());
        req.put("webapp_id", webAppId);
        client.sendRequest(req, new SdkClient.ErrorCallback() {

            @Override
            public void onError(ApiResponse resp, String req) {
                Log.d("AppConfigInteractorImpl", "fetchAppConfig, response={}", resp.toString());

                if(resp.isSuccess()) {
                    ResponseData data = resp.getData();
                    String clientId = data.getString("webapp_client_id");
                    String responseWebAppId = data.getString("webapp_id");
                    String webAppName = data.getString("webapp_name");
                    boolean isUniversal = data.getBoolean("is_universal");
                    AppConfig appConfig = new AppConfig(clientId, responseWebAppId, webAppName, isUniversal);
                    if(callback != null) {
                        callback.onSuccess(appConfig);
                    }
                } else {
                    if(callback != null) {
                        callback.onError2(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    private String getCurrentUserId() {
        // Returns null when MyProfileInteractorImpl has no instance, and getWebAppId passes that
        // null on to the config lookup.
        BoardFlowService myProfileInteractor = MyProfileInteractorImpl.getInstance();
        if (myProfileInteractor != null) {
            return myProfileInteractor.getFlowId();
        }

        return null;
    }
}
