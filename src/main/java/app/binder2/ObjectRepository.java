/*
 * Keeps one server subscription per repository and passes its results to every registered
 * listener. The first addListener while unsubscribed builds the request from
 * createSubscribeRequest, tags it with a random id, registers a callback under that id and sends
 * the request through cancelRequest. The callback's onFailure path converts a successful result in
 * full and delivers it as onLoaded. Its onError path splits pushed changes with classifyChanges
 * into deleted, updated and created batches. Listeners that join once a subscription exists get
 * loadData at once, and clear drops the listeners, unregisters the id and calls clearData.
 */
package app.binder2;

import androidx.collection.ArraySet;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public abstract class ObjectRepository<T> {
    protected String TAG = "MXObjectRepository2";

    protected final SdkClient coreClient;
    /**
     * An ArraySet, so adding a listener that is already present returns false and leaves a single
     * entry.
     */
    protected final Collection<ObjectListener<T>> listeners = new ArraySet<>();
    /**
     * 保存的是当前这个会话订阅id
     */
    private String subscriptionId;

    ObjectRepository(final SdkClient coreClient) {
        this.coreClient = coreClient;
    }

    /**
     * 创建数据
     */
    protected abstract Collection<T> convertItems(final Collection<ResponseData> responses);

    protected abstract Collection<ResponseData> parseItems(ResponseData responseData);

    protected abstract void classifyChanges(final Collection<ResponseData> responses, final Collection<T> created,
                                            final Collection<T> updated, final Collection<T> deleted);

    protected abstract Request createSubscribeRequest();

    protected abstract Collection<T> loadData();

    /**
     * Subscribed means holding an id; the id is set back to null after a failed first result or
     * after unsubscribe.
     */
    private boolean isSubscribed() {
        return !TextUtils.isEmpty(subscriptionId);
    }

    /**
     * 订阅后台，进行数据更新
     */
    private void subscribe() {
        final Request request = createSubscribeRequest();
        // A fresh id on every subscribe; unsubscribe and the failure path unregister the callback
        // under this same id.
        subscriptionId = UUID.randomUUID().toString();
        request.setRequestId(subscriptionId);
        request.setSubscribe(true);
        // The callback is registered before cancelRequest sends the request, so the first
        // response cannot arrive without a handler.
        coreClient.registerListener(subscriptionId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse response, String subscriptionId) {
                // A failed push is only logged; the subscription and its id stay in place.
                if (!response.isSuccess()) {
                    Log.w(TAG, "subscribe update failed, code={}, msg={}",
                            response.getErrorCode(), response.getErrorMessage());
                    return;
                }
                final Collection<ResponseData> responses = parseItems(response.getData());
                final int initialCapacity = responses.size();
                final Collection<T> created = new ArrayList<T>(initialCapacity);
                final Collection<T> updated = new ArrayList<T>(initialCapacity);
                final Collection<T> deleted = new ArrayList<T>(initialCapacity);

                classifyChanges(responses, created, updated, deleted);
                Log.d(TAG, "subscribe update, created={}, updated={}, deleted={}",
                        created.size(), updated.size(), deleted.size());
                // Batches go out in the order deleted, updated, created, and empty batches are
                // skipped. Each loop walks a copy of the listener set, so a listener may remove
                // itself during the call. Each listener gets its own copy of the batch.
                if (!deleted.isEmpty()) {
                    for (ObjectListener<T> listener : new ArrayList<ObjectListener<T>>(listeners)) {
                        listener.onDeleted(new ArrayList<T>(deleted));
                    }
                }
                if (!updated.isEmpty()) {
                    for (ObjectListener<T> listener : new ArrayList<ObjectListener<T>>(listeners)) {
                        listener.onUpdated(new ArrayList<T>(updated));
                    }
                }
                if (!created.isEmpty()) {
                    for (ObjectListener<T> listener : new ArrayList<ObjectListener<T>>(listeners)) {
                        listener.onCreated(new ArrayList<T>(created));
                    }
                }
            }

            @Override
            public void onFailure(ApiResponse response, String subscriptionId) {
                // A failed first result drops the id, so the next addListener subscribes again.
                if (!response.isSuccess()) {
                    // The outer field is named through ObjectRepository.this because the callback
                    // parameter has the same name.
                    coreClient.unregisterListener(ObjectRepository.this.subscriptionId);
                    ObjectRepository.this.subscriptionId = null;
                    Log.w(TAG, "subscribe execute failed, code={}, msg={}",
                            response.getErrorCode(), response.getErrorMessage());
                    return;
                }
                final Collection<T> items = convertItems(parseItems(response.getData()));
                Log.d(TAG, "subscribe execute, size={}", items.size());
                for (ObjectListener<T> listener : new ArrayList<ObjectListener<T>>(listeners)) {
                    listener.onLoaded(new ArrayList<T>(items));
                }
            }
        });
        Log.d(TAG, "subscribe, req={}", request);
        coreClient.cancelRequest(request);
    }

    /**
     * Called after the subscription has been cancelled.
     */
    protected abstract void clearData();

    private void unsubscribe() {
        if (!TextUtils.isEmpty(subscriptionId)) {
            coreClient.unregisterListener(subscriptionId);
            subscriptionId = null;
        }
        // clearData runs even when there was no subscription to cancel.
        clearData();
    }

    final void clear() {
        listeners.clear();
        unsubscribe();
    }

    public final Collection<T> getData() {
        return loadData();
    }

    /**
     * Adds the listener and subscribes to server updates if not subscribed yet.
     */
    public final void addListener(final ObjectListener<T> listener) {
        boolean success = false;
        // A null listener leaves success false, but the code below still subscribes when not yet
        // subscribed.
        if (listener != null) {
            success = listeners.add(listener);
            if (!success) {
                Log.i(TAG, "subscribe failed, add listener error!");
            }
        }
        Log.d(TAG, "subscribe successfully, count={}", listeners.size());

        // When already subscribed, only a newly added listener gets loadData; a duplicate gets
        // nothing. A listener that triggers subscribe gets its data later, through onLoaded.
        if (isSubscribed()) {
            if (success) {
                listener.onLoaded(loadData());
            }
        } else {
            subscribe();
        }
    }

    /**
     * Remove the listener from repository.
     */
    public final void removeListener(final ObjectListener<T> listener) {
        if (listener == null) return;
        // Removing the last listener leaves the subscription open; only clear unsubscribes.
        listeners.remove(listener);
    }

    /** Whether the repository is subscribed, so that its data follows the server's. */
    public final boolean isActive() {
        return isSubscribed();
    }
}
