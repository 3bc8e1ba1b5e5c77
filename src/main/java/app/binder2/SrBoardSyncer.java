/*
 * Keeps the binders listed under the "sr_boards" key of the client session in step with the
 * server. parseItems builds one UserBinder per response id, using the inherited orgId.
 * partitionChanges applies a change feed to the inherited items list and sorts each entry into
 * created, updated or removed.
 */
package app.binder2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import app.model2.UserBinder;

import app.network.SdkClient;
import protocol.ResponseData;

public class SrBoardSyncer extends ObservableList<UserBinder> {

    public SrBoardSyncer(SdkClient client) {
        // The session id and list key go to the base class.
        super(client, client.getSessionId(), "sr_boards");
    }

    @Override
    protected Collection<UserBinder> parseItems(Collection<ResponseData> list) {
        Collection<UserBinder> items = new ArrayList<>();

        for (ResponseData data : list) {
            String id = data.getString("id");

            items.add(new UserBinder(orgId, id));
        }
        return items;
    }

    @Override
    protected void partitionChanges(Collection<ResponseData> feed, Collection<UserBinder> created, Collection<UserBinder> updated, Collection<UserBinder> removed) {

        for (ResponseData data : feed) {
            String id = data.getString("id");
            UserBinder bi = new UserBinder(orgId, id);

            String operation = data.getString("operation");
            if ("ADD".equals(operation)
                    || "UPDATE".equals(operation)) {
                // ADD and UPDATE are handled alike: an id already held counts as updated,
                // otherwise it is appended and counted as created, so a repeated ADD never adds a
                // duplicate.
                if (items.contains(bi)) {
                    updated.add(bi);
                } else {
                    items.add(bi);
                    created.add(bi);
                }
            } else if ("DELETE".equals(operation)) {
                // DELETE walks the whole list with an iterator so matches can be removed in place;
                // an id not held changes nothing. Other operation values are skipped.
                Iterator<UserBinder> it = items.iterator();
                while (it.hasNext()) {
                    UserBinder bb = it.next();
                    if (bi.equals(bb)) {
                        it.remove();
                        removed.add(bb);
                    }
                }
            }
        }
    }
}
