/*
 * Describes an entity's identity and display strings, its active flag, and integer and string
 * settings read with caller-supplied defaults. Three separate add/remove pairs register
 * Entity.Callback instances: listener, callback, and subscribe/unsubscribe.
 */
package app.interactor;

import app.model2.Entity;

public interface EntityProvider {
    public abstract String getId();

    public abstract String getKey();

    public abstract String getTitle();

    public abstract String getOwner();

    public abstract String getSummary();

    public abstract String getType();

    public abstract String getUrl();

    public abstract boolean isActive();

    public abstract void addListener(Entity.Callback entityCallback);

    public abstract void removeListener(Entity.Callback entityCallback);

    public abstract void reset();

    public abstract void addCallback(Entity.Callback entityCallback);

    public abstract void removeCallback(Entity.Callback entityCallback);

    public abstract String getStringSetting(String key, String defaultValue);

    public abstract int readIntSetting(String key, int defaultValue);

    public void unsubscribe(Entity.Callback callback);

    public void subscribe(Entity.Callback callback);
}
