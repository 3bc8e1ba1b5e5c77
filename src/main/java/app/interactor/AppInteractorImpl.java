/*
 * Sends an app-statistics JSON payload to the server as an UPDATE_APP_STATISTICS request and
 * reports the outcome through a boolean ResultCallback. The response handler maps a successful
 * response to onSuccess(true) and any other response to onError2 with the server's code and
 * message.
 */
package app.interactor;

import com.belrazo.util.Log;

import java.util.UUID;

import app.workflow.ServiceLocator;
import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.Request;

public class AppInteractorImpl implements AppInteractor {
    /**
     * Resolved once, when the instance is built; if the locator returned null then, every later
     * update call throws.
     */
    private final SdkClient sdk = ServiceLocator.getSdkClient();

    @Override
    public void updateAppStatistics(String json, final ResultCallback<Boolean> callback) {

        Log.d("AppInteractorImpl","updateAppStatistics()");
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        final Request req = new Request("UPDATE_APP_STATISTICS");
        // Each call gets a fresh random request id.
        req.setRequestId(UUID.randomUUID().toString());
        req.put("app_stats", json);
        Log.v("AppInteractorImpl","updateAppStatistics(), req={}", req);

        // The handler checks isSuccess itself, so it serves both outcomes; with a null callback
        // the result is dropped.
        sdk.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String reason) {
                Log.d("AppInteractorImpl","updateAppStatistics, response={}",response.toString());
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onSuccess(true);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }
}
