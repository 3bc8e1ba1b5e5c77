/*
 * Keeps an observable list of action items under the key "action_items", each a UserBinder built
 * from the record's id and the base class's orgId. parseItems converts a batch without touching
 * items. partitionChanges merges ADD and UPDATE records into items, drops DELETE matches, and
 * sorts what changed into added, updated and deleted.
 */
package app.binder2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import app.model2.UserBinder;
import app.network.SdkClient;
import protocol.ResponseData;

public class ActionItemCache extends ObservableList<UserBinder> {
    ActionItemCache(SdkClient client) {
        super(client, client.getSessionId(), "action_items");
    }

    @Override
    protected Collection<UserBinder> parseItems(Collection<ResponseData> changedItems) {
        Collection<UserBinder> result = new ArrayList<>();
        for (ResponseData data : changedItems) {
            String id = data.getString("id");
            result.add(new UserBinder(orgId, id));
        }

        return result;
    }

    @Override
    protected void partitionChanges(Collection<ResponseData> changedItems,
                                    Collection<UserBinder> added,
                                    Collection<UserBinder> updated,
                                    Collection<UserBinder> deleted) {
        for (ResponseData data : changedItems) {
            String id = data.getString("id");
            UserBinder entity = new UserBinder(orgId, id);
            String operation = data.getString("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                // An entity already present, by UserBinder equality, is reported as updated
                // without replacing the stored one.
                if (items.contains(entity)) {
                    updated.add(entity);
                } else {
                    items.add(entity);
                    added.add(entity);
                }

            } else if ("DELETE".equals(operation)) {
                // All equal entries are removed; unknown ids and other operations leave items as
                // they are.
                for (Iterator<UserBinder> it = items.iterator(); it.hasNext(); ) {
                    UserBinder group = it.next();
                    if (entity.equals(group)) {
                        it.remove();
                        deleted.add(group);
                    }
                }
            }
        }
    }
}
