/*
 * Holds a list of T for one org and one response key, filled from an SdkClient subscription while
 * at least one listener is attached. The first addListener sends a subscribed RETRIEVE_LIST
 * request whose full result fills items. Later change sets are split by the subclass into created,
 * updated and deleted and passed to the listeners. Removing the last listener clears items and
 * drops the subscription. Subclasses supply parseItems and partitionChanges and may add request
 * fields through customizeRequest.
 */
package app.binder2;

import androidx.collection.ArraySet;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

abstract class ObservableList<T> {
    private static final String TAG6 = "b";

    protected final String orgId;

    /**
     * Name of the list inside the response data. It is used as the request's property value and to
     * read the returned list.
     */
    private final String dataKey;

    private final Set<CollectionListener<T>> listeners = new ArraySet<>();

    /**
     * Cached items. They are cleared on each subscribe, when the last listener leaves, and on
     * reset.
     */
    protected final List<T> items = new ArrayList<>();

    private final SdkClient api;

    /**
     * Request id of the current subscription, which is also the key of the registered callback. It
     * is null when not subscribed.
     */
    private String subscriptionId;

    ObservableList(SdkClient api, String org, String data) {
        this.api = api;
        this.orgId = org;
        this.dataKey = data;
    }

    /**
     * Returns null when the response has no data; otherwise returns whatever the data holds under
     * dataKey, which may also be null.
     */
    private Collection<ResponseData> extractData(ApiResponse resp) {
        ResponseData data = resp.getData();
        if (data == null) {
            return null;
        }
        return data.getList(dataKey);
    }

    /**
     * Parses into the list passed in, which is the list getItems already returned, not the items
     * field. Failures and absent data only log and leave that list empty.
     */
    private void handleRetrieveResponse(ArrayList<T> items, ApiResponse resp, String requestId) {
        if (!resp.isSuccess()) {
            Log.w(TAG6, "retrieve failed, code={}, msg={}", resp.getErrorCode(), resp.getErrorMessage());
            return;
        }

        Collection<ResponseData> datas = extractData(resp);
        if (datas == null) {
            Log.w(TAG6, "retrieve, data is empty! resp={}", resp);
            return;
        }

        Collection<T> objects = parseItems(datas);
        items.addAll(objects);
        Log.d(TAG6, "retrieve, objects={}", items.toArray());
    }

    /**
     * Clears items first so the new subscription's full result is not appended to stale entries. A
     * fresh UUID serves as both request id and registration key, so unsubscribe can find the
     * callback.
     */
    private void subscribe() {
        items.clear();
        Request req = new Request("RETRIEVE_LIST");
        subscriptionId = UUID.randomUUID().toString();
        api.registerListener(subscriptionId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse resp, String s) {
                // In this callback onError receives change sets. After the success and data
                // checks, partitionChanges sorts the entries into three lists, and the items field
                // is not changed here.
                if (!resp.isSuccess()) {
                    Log.w(TAG6, "subscribe update failed, code={}, msg={}", resp.getErrorCode(), resp.getErrorMessage());
                    return;
                }

                ResponseData data = resp.getData();
                if (data == null) {
                    Log.w(TAG6, "subscribe update, no data content!");
                    return;
                }

                List<ResponseData> datas = data.getList(dataKey);
                if (datas == null) {
                    Log.w(TAG6, "subscribe update, no {} content!", dataKey);
                    return;
                }

                List<T> created = new ArrayList<>();
                List<T> updated = new ArrayList<>();
                List<T> deleted = new ArrayList<>();
                partitionChanges(datas, created, updated, deleted);

                // Listeners are notified from a snapshot so they may register or unregister
                // meanwhile. Batches go out as deleted, updated, created, and empty ones are
                // skipped.
                Set<CollectionListener<T>> listeners = new ArraySet<>(ObservableList.this.listeners);
                if (!deleted.isEmpty()) {
                    Iterator<CollectionListener<T>> it = listeners.iterator();
                    while (it.hasNext()) {
                        CollectionListener<T> listener = it.next();
                        listener.onDeleted(deleted);
                    }
                    Log.d(TAG6, "subscribe update, deleted={}", deleted.toArray());
                }

                if (!updated.isEmpty()) {
                    Iterator<CollectionListener<T>> it = listeners.iterator();
                    while (it.hasNext()) {
                        CollectionListener<T> listener = it.next();
                        listener.onUpdated(updated);
                    }
                    Log.d(TAG6, "subscribe update, updated={}", updated.toArray());
                }

                if (!created.isEmpty()) {
                    Iterator<CollectionListener<T>> it = listeners.iterator();
                    while (it.hasNext()) {
                        CollectionListener<T> listener = it.next();
                        listener.onCreated(created);
                    }
                    Log.d(TAG6, "subscribe update, created={}", created.toArray());
                }
            }

            @Override
            public void onFailure(ApiResponse resp, String requestId) {
                // In this callback onFailure receives the full list. On success it is parsed and
                // appended to items, which subscribe cleared beforehand.
                Log.d(TAG6, "subscribe execute, resp={}", resp.toString());
                if (!resp.isSuccess()) {
                    Log.w(TAG6, "subscribe execute failed, code={}, msg={}", resp.getErrorCode(), resp.getErrorMessage());
                    return;
                }

                Collection<ResponseData> datas = extractData(resp);
                if (datas == null) {
                    Log.w(TAG6, "subscribe, data is empty! resp={}", resp);
                    return;
                }

                Collection<T> objects = parseItems(datas);
                items.addAll(objects);
                Log.d(TAG6, "subscribe execute, objects={}", items.toArray());
            }
        });
        req.setRequestId(subscriptionId);
        req.setObjectId(orgId);
        req.put("property", dataKey);
        req.setSubscribe(true);
        // customizeRequest runs after the base fields are set, so a subclass can add to or
        // overwrite them.
        customizeRequest(req);
        Log.d(TAG6, "subscribe, req={}", req);
        api.cancelRequest(req);
    }

    private void unsubscribe() {
        // Guarded by the id, so calls after the first do nothing.
        if (!TextUtils.isEmpty(subscriptionId)) {
            api.unregisterListener(subscriptionId);
            subscriptionId = null;
        }
    }

    protected abstract Collection<T> parseItems(Collection<ResponseData> list);

    protected abstract void partitionChanges(Collection<ResponseData> datas, Collection<T> created, Collection<T> updated, Collection<T> deleted);

    /**
     * Unlike removeListener, this drops every listener at once.
     */
    protected void reset() {
        listeners.clear();
        items.clear();
        unsubscribe();
    }

    protected void customizeRequest(Request req) {
        // subclasses may add request parameters
    }

    /** The items (getItems). */
    public List<T> getBinders() {
        return getItems();
    }

    public List<T> getItems() {
        // With cached items this returns a copy. With none, it sends a one-off request and returns
        // a list that stays empty until the response handler appends to it, so a caller reading it
        // at once sees nothing.
        ArrayList<T> list = new ArrayList<>();
        if (!items.isEmpty()) {
            list.addAll(items);
        } else {
            Request req = new Request("RETRIEVE_LIST");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(orgId);
            req.put("property", dataKey);
            customizeRequest(req);
            Log.d(TAG6, "retrieve, req={}", req);
            api.sendRequest(req, (resp, requestId) -> handleRetrieveResponse(list, resp, requestId));
        }
        return list;
    }

    public void addListener(CollectionListener<T> listener) {
        // Captured before adding, so only the first listener starts a subscription. A listener
        // already in the set is rejected and starts nothing.
        boolean existed = !listeners.isEmpty();
        boolean added = listeners.add(listener);
        if (!added) {
            Log.i(TAG6, "subscribe failed, add listener error!");
            return;
        }

        if (existed) {
            Log.d(TAG6, "subscribe successfully, count={}", listeners.size());
        } else {
            subscribe();
        }
    }

    public void removeListener(CollectionListener<T> listener) {
        // Removing a listener from an already empty set still clears items and calls unsubscribe,
        // which does nothing without an id.
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            items.clear();
            unsubscribe();
        }
    }
}
