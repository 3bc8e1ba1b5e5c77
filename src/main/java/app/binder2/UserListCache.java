/*
 * Mirrors one list property of the user's object in byId. A full load in convertItems rebuilds the
 * map, and later changes in classifyChanges add, keep or remove entries by id. Subclasses supply
 * create and read byId directly.
 */
package app.binder2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.model2.Entity;
import app.network.SdkClient;
import protocol.Request;
import protocol.ResponseData;

/**
 * One list property of the signed-in user's object ("relations", "notifications" ...), kept by item
 * id and updated from the subscription's ADD / UPDATE / DELETE operations.
 */
abstract class UserListCache<T extends Entity> extends ObjectRepository<T> {
    /**
     * Shared with subclasses, which search its values, as RelationCache does by user id.
     */
    protected final HashMap<String, T> byId = new HashMap<>();
    private final String property;

    UserListCache(SdkClient client, String property) {
        super(client);
        this.property = property;
    }

    /** The model of one item of the list, in the user's object. */
    protected abstract T create(String userObjectId, String id);

    @Override
    protected Request createSubscribeRequest() {
        Request request = new Request("RETRIEVE_LIST");
        request.setSessionId(coreClient.getSessionId());
        request.put("property", property);
        return request;
    }

    @Override
    protected Collection<T> loadData() {
        return new ArrayList<>(byId.values());
    }

    @Override
    protected void clearData() {
        byId.clear();
    }

    @Override
    protected Collection<ResponseData> parseItems(ResponseData data) {
        // Missing data or a missing list yields an empty collection, so later steps see no items
        // rather than null.
        List<ResponseData> items = data != null ? data.getList(property) : null;

        return items == null ? Collections.emptyList() : items;
    }

    @Override
    protected Collection<T> convertItems(Collection<ResponseData> dataList) {
        // A full load replaces the map, so ids absent from the new data are dropped.
        byId.clear();

        for (ResponseData data : dataList) {
            T item = parse(data);
            if (item != null) {
                byId.put(item.getId(), item);
            }
        }

        // Returns a copy, so callers cannot change byId through it.
        return new ArrayList<>(byId.values());
    }

    @Override
    protected void classifyChanges(
            Collection<ResponseData> dataList,
            Collection<T> added,
            Collection<T> updated,
            Collection<T> deleted) {
        for (ResponseData data : dataList) {
            T item = parse(data);
            if (item == null) continue;

            String id = item.getId();
            T old = byId.get(id);

            // Example: byId holds "a" and the batch is ADD a, UPDATE b, DELETE c. The old "a" is
            // reported as updated and the new one discarded, "b" is stored and added, and "c" is
            // skipped because it is unknown.
            String operation = data.getString("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (old == null) {
                    byId.put(id, item);
                    added.add(item);
                } else {
                    updated.add(old);
                }
            } else if ("DELETE".equals(operation) && old != null) {
                byId.remove(id);
                deleted.add(old);
            }
        }
    }

    private T parse(ResponseData data) {
        String id = data.getString("id");
        // Entries without an id are skipped by both loading paths.
        if (TextUtils.isEmpty(id)) return null;

        // Only the id and session id are read; no other field of the response reaches the item.
        return create(coreClient.getSessionId(), id);
    }
}
