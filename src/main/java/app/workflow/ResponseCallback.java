package app.workflow;

import app.model2.Entity;
import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.ResponseData;

/**
 * Passes the responses of a request for one property (a path or a resource of an entity) to an
 * Entity.Callback under the property's key: progress while pending, the value on success, the
 * error code and message on failure.
 */
public class ResponseCallback implements SdkClient.ErrorCallback {
    private final String key;
    private final Entity.Callback callback;

    public ResponseCallback(String key, Entity.Callback callback) {
        this.key = key;
        this.callback = callback;
    }

    @Override
    public void onError(ApiResponse response, String requestId) {
        if (callback == null) {
            return;
        }
        ResponseData data = response.getData();
        switch (response.getStatus()) {
            case PENDING:
                if (data != null) {
                    callback.onProgress(key, data.getLong("total"), data.getLong("received"));
                }
                break;
            case SUCCESS:
                callback.onSuccess(key, data != null ? data.getString(key) : null);
                break;
            default:
                callback.onError(key, response.getErrorCode(), response.getErrorMessage());
                break;
        }
    }
}
