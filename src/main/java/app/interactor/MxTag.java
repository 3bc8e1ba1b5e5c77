package app.interactor;

import app.model2.Entity;

/**
 * A key/value tag.
 *
 */
public class MxTag extends Entity {

    /** The Last-Updated-Time field. */
    private long lastUpdated = 0;

    /**
     * Returns the key of tag.
     *
     * @return the key of the tag
     */
    public String getKey() {
        return getStringProperty("key");
    }

    /**
     * Returns the last-updated time.
     *
     * @return the last-updated time
     */
    public long getUpdatedTime() {
        // Read from the entity's "updated_time" field.
        return getLongProperty("updated_time");
    }

    /**
     * Returns the value of tag.
     *
     * @return the value of the tag
     */
    public String getValue() {
        return getStringProperty("value");
    }

    @Override
    public String toString() {
        // The updated time is not included in this string.
        return "MxTag{" +
                "key=" + getKey() +
                ", value=" + getValue() +
                '}';
    }

    /** The tag's key, under the name some callers use. */
    public String getName() {
        return getKey();
    }
}
