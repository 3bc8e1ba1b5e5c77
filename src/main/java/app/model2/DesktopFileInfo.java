package app.model2;

/**
 * A file that a remote desktop offers: an agent's entry (EntryItem), named under the name that the
 * flow pages' file picker gives it.
 */
public class DesktopFileInfo extends EntryItem {

    public DesktopFileInfo() {
    }

    public DesktopFileInfo(String objectId, String itemId) {
        super(objectId, itemId);
    }
}
