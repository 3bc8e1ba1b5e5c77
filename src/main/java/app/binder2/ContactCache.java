/*
 * Caches the user's contacts, fetched with a RETRIEVE_LIST subscription, in two maps over the same
 * BasicResource objects: one by item id and one by user id. convertItems rebuilds both maps from a
 * full list, and classifyChanges applies ADD, UPDATE and DELETE records to them. loadData hands
 * back a copy of the values by id, and getContactByUserId answers from the user-id map without a
 * request.
 */
package app.binder2;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.model2.BasicResource;
import app.network.SdkClient;
import protocol.Request;
import protocol.ResponseData;

final class ContactCache extends ObjectRepository<BasicResource> {
    private final HashMap<String, BasicResource> byUserId = new HashMap<>();
    private final HashMap<String, BasicResource> byId = new HashMap<>();

    ContactCache(SdkClient client) {
        super(client);

        TAG = ContactCache.class.getSimpleName();

        addListener(null);
    }

    @Override
    protected Request createSubscribeRequest() {
        Request request = new Request("RETRIEVE_LIST");
        request.setSessionId(coreClient.getSessionId());
        request.put("property", "contacts");
        request.put("is_initall_contact", Boolean.TRUE);
        return request;
    }

    @Override
    protected Collection<BasicResource> loadData() {
        return new ArrayList<>(byId.values());
    }

    @Override
    protected void clearData() {
        clearMaps();
    }

    @Override
    protected Collection<ResponseData> parseItems(ResponseData data) {
        List<ResponseData> items = data != null ? data.getList("contacts") : null;

        return items == null ? Collections.emptyList() : items;
    }

    @Override
    protected Collection<BasicResource> convertItems(Collection<ResponseData> dataList) {
        // The full list replaces all earlier entries. For a repeated id the last record wins in
        // byId, and contacts that share a user id leave just one entry in byUserId.
        clearMaps();

        for (ResponseData data : dataList) {
            BasicResource entity = parseContact(data, coreClient.getSessionId());
            if (entity == null) continue;

            byId.put(entity.getId(), entity);
            byUserId.put(entity.getUserId(), entity);
        }

        return new ArrayList<>(byId.values());
    }

    @Override
    protected void classifyChanges(
            Collection<ResponseData> dataList,
            Collection<BasicResource> added,
            Collection<BasicResource> updated,
            Collection<BasicResource> deleted) {
        for (ResponseData data : dataList) {
            BasicResource entity = parseContact(data, coreClient.getSessionId());
            if (entity == null) continue;

            String id = entity.getId();
            BasicResource old = byId.get(id);

            String operation = data.getString("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                // A known id is reported as updated with its cached object, which the new record
                // does not replace.
                if (old == null) {
                    byId.put(id, entity);
                    byUserId.put(entity.getUserId(), entity);
                    added.add(entity);
                } else {
                    updated.add(old);
                }

            } else if ("DELETE".equals(operation) && old != null) {
                // A DELETE for an unknown id is ignored; the user-id entry is removed using the
                // cached object's user id.
                byId.remove(id);
                byUserId.remove(old.getUserId());
                deleted.add(old);
            }

            // Checked after each record. The maps drift apart when two ids map to one user id: ids
            // a and b both with user u give byId size 2 and byUserId size 1.
            if (byUserId.size() != byId.size()) {
                Log.w(
                        TAG,
                        "Unmatched cache size: userId={}, itemId={}",
                        byUserId.size(),
                        byId.size());
            }
        }
    }

    BasicResource getContactByUserId(String userId) {
        return byUserId.get(userId);
    }

    /**
     * Returns null for an empty or missing id; both callers pass the client's session id as the
     * first argument.
     */
    private static BasicResource parseContact(ResponseData data, String orgId) {
        String id = data.getString("id");
        if (TextUtils.isEmpty(id)) return null;

        return new BasicResource(orgId, id);
    }

    private void clearMaps() {
        byId.clear();
        byUserId.clear();
    }
}
