package app.model2;

import app.network.SdkClient;
import app.workflow.ServiceLocator;
import protocol.ApiResponse;
import protocol.Request;

/**
 * What the models call on the SdkClient of ServiceLocator without holding it: requests,
 * subscriptions and the property readers by object id, item id and key.
 */
public final class ApiClient {

    private ApiClient() {
    }

    private static SdkClient client() {
        return ServiceLocator.getSdkClient();
    }

    public static ApiResponse sendRequest(Request request, SdkClient.ErrorCallback callback) {
        return client().sendRequest(request, callback);
    }

    /** Sends a subscription request; its responses reach the callback registered under its id. */
    public static void subscribe(Request request) {
        client().cancelRequest(request);
    }

    public static void registerCallback(String requestId, SdkClient.FailureCallback callback) {
        client().registerListener(requestId, callback);
    }

    public static void unregisterCallback(String requestId) {
        client().unregisterListener(requestId);
    }

    /** The id of the signed-in user's own object. */
    public static String getUserObjectId() {
        return client().getSessionId();
    }

    public static String getConfigValue(String objectId, String itemId, String key) {
        return client().getConfigValue(objectId, itemId, key);
    }

    public static boolean getBooleanValue(String objectId, String itemId, String key) {
        return Boolean.parseBoolean(getConfigValue(objectId, itemId, key));
    }
}
