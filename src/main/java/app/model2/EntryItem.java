package app.model2;

/**
 * An entry (a file) that an agent offers; an upload names it by its id.
 */
public class EntryItem extends Entity {

    public EntryItem() {
    }

    public EntryItem(String objectId, String itemId) {
        super(objectId, itemId);
    }
}
