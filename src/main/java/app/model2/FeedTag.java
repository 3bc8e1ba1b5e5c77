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

    private String name;
    private String url;

    /** The name given through setName, else the stored one. */
    public String getName() {
        return name != null ? name : getStringProperty("name");
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAvatarPath() {
        return getUrl();
    }
}
