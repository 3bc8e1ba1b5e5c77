package app.model2;

/**
 * A tag of a binder that members can mention.
 */
public class FeedTag extends Entity {

    public FeedTag() {
    }

    public FeedTag(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public String getName() {
        return getStringProperty("name");
    }
}
