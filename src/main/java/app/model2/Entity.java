package app.model2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import app.network.SdkClient;
import app.workflow.ServiceLocator;
import protocol.Request;

/**
 * Base of the data layer's models. An entity is an object of the SDK (a board, a user, a group
 * ...) or an item inside one (a page, a file, a member ...): it is named by its object id and its
 * item id, empty for the object itself, and reads its properties by key through the SdkClient it
 * was given, or the app's one (ServiceLocator) when none was.
 */
public class Entity {

    /**
     * Receives what a request for one property (a path, a resource) reports under the property's
     * key: progress while it runs, then the value or the error.
     */
    public interface Callback {
        void onSuccess(String key, String value);

        void onProgress(String key, long total, long received);

        void onError(String key, int code, String message);
    }

    /** The client this entity reads through: the one it was given, else the app's one. */
    protected SdkClient apiClient = appClient();
    protected String objectId;
    /** The item id inside the object; empty when the entity is the object itself. */
    protected String binder;

    public Entity() {
    }

    public Entity(String objectId) {
        this(objectId, "");
    }

    public Entity(String objectId, String itemId) {
        this.objectId = objectId;
        this.binder = itemId;
    }

    public Entity(SdkClient client, String objectId, String itemId) {
        this(objectId, itemId);
        this.apiClient = client;
    }

    /** The app's client, or null before the app has set it up. */
    private static SdkClient appClient() {
        try {
            return ServiceLocator.getSdkClient();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    private SdkClient client() {
        return apiClient != null ? apiClient : ServiceLocator.getSdkClient();
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /** Names the board the entity belongs to: the board id is its object id. */
    public void setBoardId(String boardId) {
        setObjectId(boardId);
    }

    /** The id of the binder the entity belongs to, which is its object id. */
    public String getBinderId() {
        return objectId;
    }

    /** The id of the binder the entity belongs to, as getBinderId. */
    public String getData() {
        return getBinderId();
    }

    /** The id of the binder the entity belongs to, as getBinderId. */
    public String getBoardId() {
        return getBinderId();
    }

    /** Names the binder the entity belongs to, as setBoardId. */
    public void setBinderId(String binderId) {
        setObjectId(binderId);
    }

    /** The item id, or the object id for an entity that is an object itself. */
    public String getId() {
        return binder == null || binder.isEmpty() ? objectId : binder;
    }

    public void setId(String itemId) {
        this.binder = itemId;
    }

    /** The item id, as setId. */
    public void setItemId(String itemId) {
        setId(itemId);
    }

    /** The user id the object holds ("user_id"); users and accounts keep their own reading of it. */
    /** True for an entity that already exists on the server, so it is edited rather than created. */
    public boolean isEditable() {
        return getId() != null && !getId().isEmpty();
    }

    /**
     * True for a stand-in of an object that does not exist yet: the base object of a flow step
     * that has not started, whose data lives in the step's temporary binder.
     */
    public boolean isMock() {
        return getBooleanProperty("is_mock");
    }

    /** Whether the object is finished; objects that can't be finished never are. */
    public boolean isCompleted() {
        return false;
    }

    public String getUserId() {
        return getStringProperty("user_id");
    }

    public String getStringProperty(String key) {
        return client().getConfigValue(objectId, binder, key);
    }

    /** The subject a user gave the item when bookmarking it; empty when it has none. */
    public String getSubject() {
        return getStringProperty("subject");
    }

    /** The name of the last user who edited the item; empty when it was never edited. */
    public String getEditorName() {
        return getStringProperty("editor_name");
    }

    public int getIntProperty(String key) {
        return client().getConfigInt(objectId, binder, key);
    }

    public long getLongProperty(String key) {
        return client().getConfigLong(objectId, binder, key);
    }

    public boolean getBooleanProperty(String key) {
        return Boolean.parseBoolean(getStringProperty(key));
    }

    /** The value parsed as a number; the default when the property is empty or not a number. */
    public float getFloatProperty(String key, float defaultValue) {
        String value = getStringProperty(key);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public ArrayList<String> getStringListProperty(String key) {
        return client().getStringList(objectId, binder, key);
    }

    /**
     * Asks the SDK for one property of this entity (a local path, a resource), under the given
     * request id; the callback gets the responses.
     */
    public void fetchPath(String key, String requestId, SdkClient.ErrorCallback callback) {
        Request request = new Request("RETRIEVE_PROPERTY");
        request.setRequestId(requestId);
        request.setObjectId(objectId);
        request.setItemId(binder);
        request.put("properties", Collections.singletonList(key));
        client().sendRequest(request, callback);
    }

    /** Two entities are equal when they are of the same class and name the same object and item. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        Entity entity = (Entity) other;
        return Objects.equals(objectId, entity.objectId) && Objects.equals(binder, entity.binder);
    }

    @Override
    public int hashCode() {
        return Objects.hash(objectId, binder);
    }

    private transient boolean sorting;

    /** Marks the entity while a list that holds it is being sorted. */
    public void setSorting(boolean sorting) {
        this.sorting = sorting;
    }
}
