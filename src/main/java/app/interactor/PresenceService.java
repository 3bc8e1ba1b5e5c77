/*
 * Declares presence lookups for users by id, with separate plain and cached methods, an
 * asynchronous fetch returning a BasicResource, clearing, and sending through an SdkClient.
 */
package app.interactor;

import app.model2.BasicResource;
import app.model2.User;
import app.network.SdkClient;

public interface PresenceService {

    User getPresence(String userId);

    User getCachedPresence(String userId);

    void fetchPresence(String userId, ResultCallback<BasicResource> callback);

    void clear();

    void sendRequest(SdkClient client, ServiceCallback callback);

    interface ServiceCallback {
    }
}
