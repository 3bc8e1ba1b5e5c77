package app.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-safe reads of JSON objects: a missing or mistyped value gives an empty object or array, so
 * callers can chain on the result.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    public static JSONObject createJsonObject() {
        return new JSONObject();
    }

    /** The object under the key; an empty object when json is null or holds none. */
    public static JSONObject getObject(JSONObject json, String key) {
        JSONObject value = json != null ? json.optJSONObject(key) : null;
        return value != null ? value : new JSONObject();
    }

    /** The array under the key; an empty array when json is null or holds none. */
    public static JSONArray getArray(JSONObject json, String key) {
        JSONArray value = json != null ? json.optJSONArray(key) : null;
        return value != null ? value : new JSONArray();
    }
}
