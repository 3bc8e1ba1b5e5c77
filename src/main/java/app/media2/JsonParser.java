/*
 * Turns a JSON object string into Java maps and lists. parse reads one value with JSONTokener and
 * hands the object to toMap, and toMap and toList call each other for nested arrays. Errors are
 * swallowed, so callers get null or a partly filled result rather than an exception.
 */
package app.media2;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonParser {
    private static final String TAG = "g0";

    private static List<Object> toList(JSONArray array) {
        List<Object> v = new ArrayList<Object>();
        // An exception partway through ends the loop, and the items gathered so far are returned.
        try {
            for(int i = 0; i < array.length(); i++) {
                // Objects become maps and nested arrays become lists; other values are kept as is.
                Object item = array.get(i);
                if (item instanceof JSONObject) {
                    v.add(toMap((JSONObject) item));
                } else if (item instanceof JSONArray) {
                    v.add(toList((JSONArray) item));
                } else {
                    v.add(item);
                }
            }
        } catch (Exception e) {
        }
        return v;
    }

    private static Map<String, Object> toMap(JSONObject object)  {
        // Only array values are converted here. An object stored directly under a key stays a
        // JSONObject, while objects inside arrays become maps.
        Map<String, Object> map = new HashMap<>();
        Iterator keys = object.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next().toString();
                Object value = object.get(key);
                if(value instanceof JSONArray) {
                    value = toList((JSONArray) value);
                    map.put(key, value);
                } else {
                    map.put(key, value);
                }
            }
        } catch (Exception e) {
        }
        return map;
    }

    public static Map<String, Object> parse(String json) {
        if (json == null) {
            return null;
        }
        Log.d(TAG, "parse STR=" + json);
        // Malformed text, and text whose first value is not an object (such as a top-level array,
        // which fails the cast), both return null.
        try {
            JSONTokener t = new JSONTokener(json);
            JSONObject jsonObject = (JSONObject) t.nextValue();
            return toMap(jsonObject);
        } catch (Exception e) {
            return null;
        }
    }
}
