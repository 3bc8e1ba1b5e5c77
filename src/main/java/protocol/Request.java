package protocol;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to the Binder SDK: a type name (e.g. "RETRIEVE_LIST"), the ids it addresses and
 * the parameters the caller adds by key.
 */
public class Request {
    private final String type;
    private String requestId;
    private String sessionId;
    private String objectId;
    private String itemId;
    private boolean subscribe;
    private boolean userActive;
    private final Map<String, Object> params = new LinkedHashMap<>();

    public Request(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /** The object (board, user, group ...) the request is about. */
    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /** The item inside the object (todo, page, file, comment ...). */
    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /** True when the server keeps sending updates for this request. */
    public boolean isSubscribe() {
        return subscribe;
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }

    /** True when the request comes from a user's action rather than from a background job. */
    public boolean isUserActive() {
        return userActive;
    }

    public void setUserActive(boolean userActive) {
        this.userActive = userActive;
    }

    public void put(String key, Object value) {
        params.put(key, value);
    }

    public Object get(String key) {
        return params.get(key);
    }

    public Map<String, Object> getParams() {
        return Collections.unmodifiableMap(params);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.putOpt("request_id", requestId);
            json.putOpt("session_id", sessionId);
            json.putOpt("object_id", objectId);
            json.putOpt("item_id", itemId);
            if (subscribe) {
                json.put("subscribe", true);
            }
            if (userActive) {
                json.put("user_active", true);
            }
            JSONObject data = new JSONObject();
            for (Map.Entry<String, Object> e : params.entrySet()) {
                data.put(e.getKey(), JSONObject.wrap(e.getValue()));
            }
            json.put("params", data);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
