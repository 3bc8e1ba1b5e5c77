package app.model2;

/**
 * An agent (a client that acts for a user): an item inside the user's object. An upload to a
 * binder is asked of it by its object id and item id.
 */
public class AgentItem extends Entity {

    public AgentItem() {
    }

    public AgentItem(String objectId, String itemId) {
        super(objectId, itemId);
    }

    /** The agent's item id inside its object; empty when the agent is the object itself. */
    public String getItemId() {
        return binder;
    }
}
