package app.binder2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.model2.UserRelation;
import app.network.SdkClient;
import protocol.Request;
import protocol.ResponseData;

/**
 * The signed-in user's relations, kept from the "relations" list of the user's object by id and
 * looked up by user id.
 */
final class RelationCache extends ObjectRepository<UserRelation> {
    private final HashMap<String, UserRelation> byId = new HashMap<>();

    RelationCache(SdkClient client) {
        super(client);

        TAG = RelationCache.class.getSimpleName();

        addListener(null);
    }

    @Override
    protected Request createSubscribeRequest() {
        Request request = new Request("RETRIEVE_LIST");
        request.setSessionId(coreClient.getSessionId());
        request.put("property", "relations");
        return request;
    }

    @Override
    protected Collection<UserRelation> loadData() {
        return new ArrayList<>(byId.values());
    }

    @Override
    protected void clearData() {
        byId.clear();
    }

    @Override
    protected Collection<ResponseData> parseItems(ResponseData data) {
        List<ResponseData> items = data != null ? data.getList("relations") : null;

        return items == null ? Collections.emptyList() : items;
    }

    @Override
    protected Collection<UserRelation> convertItems(Collection<ResponseData> dataList) {
        byId.clear();

        for (ResponseData data : dataList) {
            UserRelation relation = parseRelation(data, coreClient.getSessionId());
            if (relation != null) {
                byId.put(relation.getId(), relation);
            }
        }

        return new ArrayList<>(byId.values());
    }

    @Override
    protected void classifyChanges(
            Collection<ResponseData> dataList,
            Collection<UserRelation> added,
            Collection<UserRelation> updated,
            Collection<UserRelation> deleted) {
        for (ResponseData data : dataList) {
            UserRelation relation = parseRelation(data, coreClient.getSessionId());
            if (relation == null) continue;

            String id = relation.getId();
            UserRelation old = byId.get(id);

            String operation = data.getString("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (old == null) {
                    byId.put(id, relation);
                    added.add(relation);
                } else {
                    updated.add(old);
                }
            } else if ("DELETE".equals(operation) && old != null) {
                byId.remove(id);
                deleted.add(old);
            }
        }
    }

    Collection<UserRelation> getRelations() {
        return loadData();
    }

    UserRelation findByUserId(String userId) {
        if (TextUtils.isEmpty(userId)) return null;

        for (UserRelation relation : byId.values()) {
            if (userId.equals(relation.getUserId())) {
                return relation;
            }
        }
        return null;
    }

    private static UserRelation parseRelation(ResponseData data, String userObjectId) {
        String id = data.getString("id");
        if (TextUtils.isEmpty(id)) return null;

        return new UserRelation(userObjectId, id);
    }
}
