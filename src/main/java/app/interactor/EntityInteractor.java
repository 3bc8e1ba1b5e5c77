/*
 * Declares asynchronous operations on UserRelation records: lookup by user and stream or by
 * signature id, three create methods with growing detail, and flag updates. Each reports its
 * result through a ResultCallback.
 */
package app.interactor;

import java.util.Map;

import app.model2.UserRelation;
import app.network.SdkClient;

/**
 * Operations on UserRelation entities, with results returned through ResultCallback.
 */
public interface EntityInteractor {

    /**
     * Declares no methods, so any object can serve as the callback passed to sendRequest.
     */
    interface EntityInteractorCallback {

    }
    void fetchByKey(String userId, String streamId, ResultCallback<UserRelation> callback);

    void sendRequest(SdkClient apiClient, EntityInteractorCallback callback);

    void createEntity(String userId, String streamId, String title, String entityType, String id, String path, boolean active, ResultCallback<Void> callback);

    void updateFlagById(UserRelation entity, boolean active, ResultCallback<String> callback);

    void updateFlag(UserRelation entity, String name, boolean snapshot, ResultCallback<String> callback);

    void init();

    /**
     * The result pairs the found UserRelation with a String in a single Map.Entry.
     */
    void fetchEntryById(String signatureId, ResultCallback<Map.Entry<UserRelation, String>> callback);

    void createWithOwner(String entityId, String entityType, String ownerId, String streamId, String title, String entityPath, String description, ResultCallback<UserRelation> callback);

    void createDetailed(String entityId, String entityType, String ownerId, String streamId, String title, String entityPath, String description, String labels, boolean active, ResultCallback<UserRelation> callback);
}
