/*
 * Tracks one user's pins as FeedItems on top of ObservableList, whose constructor receives the
 * client, the user id and "pins". It also sends requests that create and delete pins. parseItems
 * turns each response's "id" into a FeedItem paired with the inherited orgId field.
 * partitionChanges applies ADD, UPDATE and DELETE operations to the inherited items collection and
 * reports each change as created, updated or deleted. createPin and deletePin send a request for
 * this user with the base object fields and map the response status to the callback.
 */
package app.binder2;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

import app.interactor.ResultCallback;
import app.model2.FeedItem;
import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

public class PinManager extends ObservableList<FeedItem> {
    private static final String TAG = "PinManager";

    private String userId;
    private SdkClient coreClient;

    public PinManager(final SdkClient coreClient, final String userId) {
        super(coreClient, userId, "pins");

        this.coreClient = coreClient;
        this.userId = userId;
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    protected Collection<FeedItem> parseItems
            (final Collection<ResponseData> responses) {
        final Collection<FeedItem> feedItems = new ArrayList<FeedItem>();
        for (ResponseData data : responses) {
            final String orgId = data.getString("id");
            // The local orgId holds the response's "id"; the first constructor argument is the
            // inherited field.
            feedItems.add(new FeedItem(this.orgId, orgId));
        }
        return feedItems;
    }

    @Override
    protected void partitionChanges
            (final Collection<ResponseData> responses, final Collection<FeedItem> created,
             final Collection<FeedItem> updated, final Collection<FeedItem> deleted) {
        for (final ResponseData data : responses) {
            final String orgId = data.getString("id");
            final FeedItem feedItem = new FeedItem(this.orgId, orgId);
            final String operation = data.getString("operation");
            // ADD and UPDATE are handled alike, matched by equals against items. For example, two
            // ADDs for id "a" report "a" as created the first time and as updated the second. Only
            // created items are inserted into items.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (items.contains(feedItem)) {
                    updated.add(feedItem);
                } else {
                    items.add(feedItem);
                    created.add(feedItem);
                }
            } else if ("DELETE".equals(operation)) {
                // Removal goes through the iterator, because removing from items while a for-each
                // loop walks it would throw ConcurrentModificationException.
                for (final Iterator<FeedItem> it = items.iterator(); it.hasNext(); ) {
                    final FeedItem item = it.next();
                    if (feedItem.equals(item)) {
                        it.remove();
                        deleted.add(item);
                    }
                }
            }
        }
    }

    public void createPin(final String baseObjectType, final String baseObject, final ResultCallback<Void> callback) {
        final Request request = new Request("CREATE_PIN");
        // Each call gets a new random request id. The pin is addressed by the user id plus the two
        // base object fields.
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(userId);
        request.put("base_object_type", baseObjectType);
        request.put("base_object", baseObject);
        Log.d(TAG, "createPin(), req={}", request);
        coreClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String orgUserId) {
                Log.d(TAG, "createPin(), response={}", response);
                // Any status other than SUCCESS goes to onError2 with the server's code and
                // message.
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    // With a null callback the request is still sent and its response is only
                    // logged.
                    if (callback != null) callback.onSuccess(null);
                } else {
                    if (callback != null)
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    public void deletePin(final String baseObjectType, final String baseObject, final ResultCallback<Void> callback) {
        final Request request = new Request("DELETE_PIN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(userId);
        request.put("base_object_type", baseObjectType);
        request.put("base_object", baseObject);
        Log.d(TAG, "deletePin(), req={}", request);
        coreClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(final ApiResponse response, final String orgUserId) {
                Log.d(TAG, "deletePin(), response={}", response);
                // Success is judged by the same SUCCESS status check as in createPin.
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) callback.onSuccess(null);
                } else {
                    if (callback != null)
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /** The pin of these two values, as the quick links set it (createPin). */
    public void createPin2(final String baseObjectType, final String baseObject, final ResultCallback<Void> callback) {
        createPin(baseObjectType, baseObject, callback);
    }

    /** Drops the pin of these two values (deletePin). */
    public void deletePin2(final String baseObjectType, final String baseObject, final ResultCallback<Void> callback) {
        deletePin(baseObjectType, baseObject, callback);
    }
}
