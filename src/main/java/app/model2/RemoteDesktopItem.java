package app.model2;

/**
 * A remote desktop that offers its files to a binder: the user's agent (AgentItem), named under
 * the name that the flow pages' file picker gives it.
 */
public class RemoteDesktopItem extends AgentItem {

    public RemoteDesktopItem() {
    }

    public RemoteDesktopItem(String objectId, String itemId) {
        super(objectId, itemId);
    }
}
