/*
 * Wraps a transaction card tied to a UserBinder, which supplies its key, unread feed count,
 * equality and due state. The card JSON from getJson is read as an array of step objects. getItems
 * flattens their values into a cached string array, while getValueMap builds a name-to-value map
 * on each call. submit sends the chosen step's primary button to the server through apiClient and
 * passes the response to a ResultCallback.
 */
package app.model2;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import app.interactor.ResultCallback;
import app.network.SdkClient;

import org.json.JSONArray;
import org.json.JSONObject;

import protocol.ApiResponse;
import protocol.Request;

public final class ActionStep extends Transaction {
    private final String logTag = ActionStep.class.getSimpleName();
    /**
     * Keys whose values getItems leaves out; they are matched ignoring case, so "ID" is skipped
     * too.
     */
    private static final String[] EXCLUDED_KEYS = {"id", "amount_color"};
    private final UserBinder userBinder;
    private String[] items;

    private ActionStep(String boardId, String userBinderId, UserBinder userBinder) {
        super(boardId, userBinderId);
        this.userBinder = userBinder;
    }

    /**
     * Passes the binder's inner board id as the first Transaction argument and the given id as the
     * second, and keeps the binder for the owner-based getters.
     */
    static ActionStep create(UserBinder userBinder,  String boardId) {
        return new ActionStep(userBinder.getInnerBoardId(), boardId, userBinder);
    }

    @Override
    public int getPriority() {
        return 300;
    }

    /**
     * Flattens every value of every step object, in step order and then in the order step.keys()
     * yields them, converting each with toString; e.g. [{"id":"7","title":"Pay","amount":5}] gives
     * ["Pay","5"]. The array is cached after the first success. If parsing fails the field stays
     * null, null is returned, and the next call parses again.
     */
    public String[] getItems() {
        if (items == null) {
            try {
                final LinkedList<String> candidates = new LinkedList<>();
                final JSONArray steps = new JSONArray(getJson());
                for (int i = 0, count = steps.length(); i < count; i++) {
                    final JSONObject step = steps.getJSONObject(i);
                    final Iterator<String> it = step.keys();
                    while (it.hasNext()) {
                        final String name = it.next();
                        // Every key except the excluded ones contributes a value
                        boolean skip = false;
                        for (String k : EXCLUDED_KEYS) {
                            if (k.equalsIgnoreCase(name)) {
                                skip = true;
                                break;
                            }
                        }
                        if (skip) {
                            continue;
                        }
                        final Object value = step.get(name);
                        candidates.add(value.toString());
                    }
                }
                items = candidates.toArray(new String[]{});
            } catch (Exception e) {
                Log.w(logTag, "Malformed listview, {}", getJson());
            }
        }
        return items;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || ActionStep.class != other.getClass()) {
            return false;
        }
        // Transaction state must match first; the owner's board id then separates steps held by
        // different binders, and hashCode mixes the same two parts.
        if (!super.equals(other)) {
            return false;
        }
        final ActionStep entity = (ActionStep) other;
        return userBinder.getBoardId().equals(entity.userBinder.getBoardId());
    }

    public int getStatus() {
        // Reports the owner binder's unread feed count, not a property of this step.
        return userBinder.getFeedUnreadCount();
    }

    @Override
    public final String getKey() {
        return userBinder.getBoardId();
    }

    public UserBinder getOwner() {
        return userBinder;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), userBinder.getBoardId());
    }

    /**
     * Due while the owner was last accessed no later than this step was created; e.g. accessed
     * 1000 and created 1200 gives true, while accessed 1300 gives false.
     */
    public boolean isDue() {
        return userBinder.getAccessedTime() <= getCreatedTime();
    }

    public void submit(Transaction.TransactionStep step, ResultCallback<Void> callback) {
        // Only the first action flagged primary supplies the button id. A step with no primary
        // action, or whose primary id is empty, ends in the -1 error branch below without sending
        // a request.
        String id = null;
        for (Transaction.Action action : step.getActions()) {
            if (action.primary) {
                id = action.id;
                break;
            }
        }
        if (TextUtils.isEmpty(id)) {
            Log.w(logTag, "Malformed step, {}" + step);
            if (callback != null) {
                callback.onError2(-1, "Empty button ID");
            }
            return;
        }
        final Request request = new Request("SUBMIT_TRANSCATION_STEP");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(objectId);
        request.setItemId(binder);
        request.put("step_id", step.getId());
        request.put("btn_id", id);
        Log.d(logTag, "submit step, req={}", request);
        // The ErrorCallback receives every response, so success is read from the response status,
        // not from which method ran.
        apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse ptResponse, String errorString) {
                Log.d(logTag, "submit step, resp={}", ptResponse);
                if (ptResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError2(ptResponse.getErrorCode(), ptResponse.getErrorMessage());
                }
            }
        });
    }

    /** The feeds of the step that the user has not read. */
    public int getUnreadCount() {
        return getIntProperty("unread_count");
    }

    public boolean isUnread() {
        return getUnreadCount() > 0;
    }

    /** True once the step's transaction is confirmed (completed). */
    public boolean isConfirmed() {
        return getBooleanProperty("is_confirmed");
    }

    /** The last update time of the step, in milliseconds. */
    public long getTimestamp() {
        return getLongProperty("updated_time");
    }

    /**
     * The name/value pairs of the card's steps, as getItems reads them; the first value of a name
     * wins. Null when the card is not a JSON array.
     */
    public Map<String, String> getValueMap() {
        // Unlike getItems, it keeps the id and amount_color keys and is not cached, so every call
        // parses the JSON again; e.g. [{"a":"1"},{"a":"2","b":"3"}] yields a=1 and b=3.
        try {
            final Map<String, String> values = new HashMap<>();
            final JSONArray steps = new JSONArray(getJson());
            for (int i = 0, count = steps.length(); i < count; i++) {
                final JSONObject step = steps.getJSONObject(i);
                final Iterator<String> it = step.keys();
                while (it.hasNext()) {
                    final String name = it.next();
                    if (!values.containsKey(name)) {
                        values.put(name, step.get(name).toString());
                    }
                }
            }
            return values;
        } catch (Exception e) {
            Log.w(logTag, "Malformed listview, {}", getJson());
            return null;
        }
    }
}
