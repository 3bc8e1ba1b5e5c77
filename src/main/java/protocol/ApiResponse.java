package protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A response of the Binder SDK, as JSON: {"type", "request_id", "status" (a ResponseStatus name),
 * "error_code", "message", "data" (an object)}.
 */
public class ApiResponse {

    public enum ResponseStatus {
        SUCCESS,
        ERROR,
        PENDING
    }

    private final JSONObject json;

    public ApiResponse(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    /** Parses the JSON text; text that isn't a JSON object gives an error response. */
    public ApiResponse(String json) {
        this(parse(json));
    }

    /** A response for a request that is still pending, under its request id. */
    public static ApiResponse createPending(String requestId) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", ResponseStatus.PENDING.name());
            json.putOpt("request_id", requestId);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return new ApiResponse(json);
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            JSONObject error = new JSONObject();
            try {
                error.put("status", ResponseStatus.ERROR.name());
                error.put("message", String.valueOf(e.getMessage()));
            } catch (JSONException ignored) {
                // keys and values are plain strings
            }
            return error;
        }
    }

    public String getType() {
        return json.optString("type", null);
    }

    public String getRequestId() {
        return json.optString("request_id", null);
    }

    public ResponseStatus getStatus() {
        String status = json.optString("status", ResponseStatus.ERROR.name());
        try {
            return ResponseStatus.valueOf(status);
        } catch (IllegalArgumentException e) {
            return ResponseStatus.ERROR;
        }
    }

    public boolean isSuccess() {
        return getStatus() == ResponseStatus.SUCCESS;
    }

    /** True unless the request was refused: it is pending or done. */
    public boolean isAccepted() {
        return getStatus() != ResponseStatus.ERROR;
    }

    /** False while the request is still pending. */
    public boolean isFinished() {
        return getStatus() != ResponseStatus.PENDING;
    }

    public int getErrorCode() {
        return json.optInt("error_code");
    }

    public String getErrorMessage() {
        return json.optString("message", "");
    }

    /** The data object, or null when the response carries none. */
    public ResponseData getData() {
        JSONObject data = json.optJSONObject("data");
        return data != null ? new ResponseData(data) : null;
    }

    /** The texts of a top-level array, e.g. getStringArray("data"); empty when there is none. */
    public String[] getStringArray(String key) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return new String[0];
        }
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optString(i);
        }
        return values;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /** The error text the server sent as is, or null when there is none. */
    public String getOriginalError() {
        return json.optString("original_error", null);
    }

    /** Drops the response's contents once its reader is done with it. */
    public void release() {
        java.util.Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            keys.next();
            keys.remove();
        }
    }
}
