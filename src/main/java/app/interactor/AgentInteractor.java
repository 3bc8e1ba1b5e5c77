/*
 * Declares agent operations: assigning the agent user, importing an entry item into a board with
 * an asynchronous result, and releasing resources.
 */
package app.interactor;

import app.model2.AgentItem;
import app.model2.EntryItem;
import app.model2.User;

public interface AgentInteractor {
    public static interface AgentCallback {
    }

    void importEntryTo(AgentItem agent, EntryItem resource, String board, ResultCallback<Void> callback);

    void release();

    void setAgent(User agent, AgentCallback callback);
}
