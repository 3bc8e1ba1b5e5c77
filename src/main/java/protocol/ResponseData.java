package protocol;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of a response, or one object inside it: a JSON object read by key.
 */
public class ResponseData {
    private final JSONObject json;

    public ResponseData(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public boolean has(String key) {
        return json.has(key) && !json.isNull(key);
    }

    /** The value as text, or null when the key is absent. */
    public String getString(String key) {
        return has(key) ? json.optString(key) : null;
    }

    public boolean getBoolean(String key) {
        return json.optBoolean(key);
    }

    public int getInt(String key) {
        return json.optInt(key);
    }

    public long getLong(String key) {
        return json.optLong(key);
    }

    public double getDouble(String key) {
        return json.optDouble(key, 0);
    }

    /** The object under the key, or null when there is none. */
    public ResponseData getObject(String key) {
        JSONObject child = json.optJSONObject(key);
        return child != null ? new ResponseData(child) : null;
    }

    /** The objects of the array under the key; empty when there is none. */
    public List<ResponseData> getList(String key) {
        List<ResponseData> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject child = array.optJSONObject(i);
                if (child != null) {
                    list.add(new ResponseData(child));
                }
            }
        }
        return list;
    }

    /** The texts of the array under the key; empty when there is none. */
    public List<String> getStringList(String key) {
        List<String> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /** The keys of this object. */
    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        java.util.Iterator<String> it = json.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        return keys;
    }
}
