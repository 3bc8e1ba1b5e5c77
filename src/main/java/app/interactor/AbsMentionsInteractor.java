/*
 * Keeps one live mention subscription for an entity and removes mentions from it. subscribe stores
 * the entity and listener. refresh drops any earlier subscription, registers a listener under a
 * fresh UUID and builds a subscribing RETRIEVE_LIST request for the entity's mentionmes property.
 * Responses under that id go to the subclass's abstract handlers. removeMention sends a separate
 * one-shot request that answers through its own callback. cleanup empties the subclass maps and
 * drops the subscription.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.model2.Entity;
import app.model2.Feed;
import app.network.SdkClient;
import app.text.StringUtils;
import app.workflow.ServiceLocator;
import protocol.ApiResponse;
import protocol.Request;

/**
 * Base interactor that retrieves and removes the mentions of an entity.
 */
public abstract class AbsMentionsInteractor implements BoardListInteractor {
    private static final String TAG = "AbsMentionsInteractor";

    /**
     * Obtained from ServiceLocator when the instance is built and shared by the subscription and
     * the remove requests.
     */
    protected SdkClient client = ServiceLocator.getSdkClient();

    protected BoardListListener listener;
    protected Entity entity;

    /**
     * Both maps are emptied by cleanup(). The null checks there let a subclass replace either map
     * with null.
     */
    protected Map<String, Feed> feedMap = new HashMap<>();
    protected Map<String, String> idMap = new HashMap<>();

    /**
     * Id of the current mention subscription, or null when there is none. It is replaced on each
     * refresh call and cleared by cleanup().
     */
    private String subscribeRequestId;

    @Override
    public <T extends Entity> void subscribe(T entity, BoardListListener listener) {
        // Only stores the two values and sends nothing; refresh and removeMention both read entity
        // afterwards.
        this.entity = entity;
        this.listener = listener;
    }

    @Override
    public void cleanup() {
        if (feedMap != null) {
            feedMap.clear();
        }
        if (idMap != null) {
            idMap.clear();
        }
        // unsubscribe does nothing when no id is stored, so cleanup can be called again or before
        // any refresh.
        unsubscribe();
    }

    private void unsubscribe() {
        if (!StringUtils.isEmpty(subscribeRequestId)) {
            client.unregisterListener(subscribeRequestId);
            subscribeRequestId = null;
        }
    }

    @Override
    public void refresh(final ResultCallback<List<Feed>> callback, boolean subscribe) {
        // Without an entity nothing is registered and the callback is never called.
        if (entity == null) {
            Log.w(TAG, "subscribe(), no entity!");
            return;
        }
        // The old listener id must be unregistered before subscribeRequestId is overwritten;
        // otherwise that listener would stay registered with no stored id to remove it by.
        unsubscribe();

        Request req = new Request("RETRIEVE_LIST");
        subscribeRequestId = UUID.randomUUID().toString();
        // onError goes to handleSuccess, which gets no callback, and onFailure goes to
        // handleFailure with the caller's callback.
        client.registerListener(subscribeRequestId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                AbsMentionsInteractor.this.handleSuccess(response);
            }

            @Override
            public void onFailure(ApiResponse response, String requestId) {
                AbsMentionsInteractor.this.handleFailure(response, callback);
            }
        });
        // The request carries the same id the listener was registered under, so its responses
        // reach that listener.
        req.setRequestId(subscribeRequestId);
        req.setObjectId(entity.getObjectId());
        req.setSubscribe(true);

        req.put("property", "mentionmes");
        // The caller's subscribe flag only fills this field; setSubscribe above is always true.
        req.put("is_initall_mentiones", subscribe);
        Log.i(TAG, "retrieveMentionFeeds(), req={}", req);
        client.cancelRequest(req);
    }

    protected abstract void handleSuccess(ApiResponse response);

    protected abstract void handleFailure(ApiResponse response, final ResultCallback<List<Feed>> callback);

    /**
     * subscribe() must come first, because entity is read here without a null check. A null or empty
     * id throws before anything is built.
     */
    @Override
    public void removeMention(String mentionBoardId, final ResultCallback<Void> callback) {
        // TextUtils.isEmpty is true for both null and "".
        if (TextUtils.isEmpty(mentionBoardId)) {
            throw new IllegalArgumentException("<mentionBoardId> must not be null!");
        }

        Request req = new Request("USER_REMOVE_MENTIONME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(entity.getObjectId());
        req.put("mention_board_id", mentionBoardId);
        Log.i(TAG, "removeMention(), req={}", req);
        client.sendRequest(req, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                // This one callback receives both outcomes: a SUCCESS status gives
                // onSuccess(null), and any other status gives onError2 with the response's code
                // and message. A null callback drops the result silently.
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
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
