/*
 * Feed entry backed by Entity properties. The base object, its type and the feed id are cached in
 * plain fields and read again while null or empty. The created time is read on every call.
 */
package app.model2;

import android.text.TextUtils;

public class FeedItem extends Entity {
    private String baseObject;
    private String baseObjectType;
    private String feed;

    public FeedItem() {
        super();
    }

    public long getCreatedTime() {
        return super.getLongProperty("created_time");
    }

    public String getBaseObject() {
        if (TextUtils.isEmpty(this.baseObject)) {
            this.baseObject = getStringProperty("base_object");
        }
        return baseObject;
    }

    public String getBaseObjectType() {
        if (TextUtils.isEmpty(this.baseObjectType)) {
            this.baseObjectType = getStringProperty("base_object_type");
        }
        return baseObjectType;
    }

    public String getFeed() {
        if (TextUtils.isEmpty(this.feed)) {
            this.feed = getStringProperty("feed");
        }
        return feed;
    }

    public FeedItem(String key, String value) {
        super(key, value);
    }
}
