package app.binder2;

import android.text.TextUtils;

import java.util.Collection;

import app.model2.UserRelation;
import app.network.SdkClient;

/**
 * The signed-in user's relations, kept from the "relations" list of the user's object by id and
 * looked up by user id.
 */
final class RelationCache extends UserListCache<UserRelation> {

    RelationCache(SdkClient client) {
        super(client, "relations");

        TAG = RelationCache.class.getSimpleName();

        addListener(null);
    }

    @Override
    protected UserRelation create(String userObjectId, String id) {
        return new UserRelation(userObjectId, id);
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
}
