/*
 * Reads a notification's details from two JSON strings stored as entity properties: the alert
 * object inside aps and the object inside request. Each is parsed once and cached. When the
 * property is empty, cannot be parsed or lacks that object, an empty JSONObject is cached instead,
 * so the getters can read optional values without null checks. Most getters then take the board,
 * user, session or group object from the request and, for arrays, only the first element. They
 * fall back to an empty string, false or -1 when a value is missing.
 */
package app.model2;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.interactor.MyProfileInteractorImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserNotification extends Entity {
    /**
     * Cached parse results: null means not parsed yet, and after the first call they are never
     * null again.
     */
    private JSONObject apsAlert = null;
    private JSONObject requestObject = null;
    private Long createdTime = null;


    public UserNotification(String binderId, String entityId) {
        super(binderId, entityId);
    }

    private JSONObject getApsAlert() {
        if (apsAlert == null) {
            final String aps = getStringProperty("aps");
            if (!TextUtils.isEmpty(aps)) {
                try {
                    final JSONObject o = new JSONObject(aps);
                    apsAlert = o.optJSONObject("alert");
                } catch (JSONException e) {
                    Log.w("UserNotification", "", e);
                }
            }
            // Caching an empty object also keeps a bad aps string from being parsed again on later
            // calls.
            if (apsAlert == null) {
                apsAlert = new JSONObject();
            }
        }
        return apsAlert;
    }

    private JSONObject getRequestObject() {
        if (requestObject == null) {
            final String req = getStringProperty("request");
            if (!TextUtils.isEmpty(req)) {
                try {
                    final JSONObject o = new JSONObject(req);
                    requestObject = o.optJSONObject("object");
                } catch (JSONException e) {
                    Log.w("UserNotification", "", e);
                }
            }
            if (requestObject == null) {
                requestObject = new JSONObject();
            }
        }
        return requestObject;
    }


    public String getBoardId() {
        // Both board id and board type return "" when the board object or the field is missing.
        JSONObject object = getRequestObject().optJSONObject("board");
        if (object != null) {
            return object.optString("id", "");
        }
        return "";
    }

    public String getBoardType() {
        JSONObject object = getRequestObject().optJSONObject("board");
        if (object != null) {
            return object.optString("type", "");
        }
        return "";
    }

    public long getBoardDueDate() {
        JSONObject obj = getRequestObject().optJSONObject("board");
        if (obj != null) {
            JSONArray length = obj.optJSONArray("signatures");
            // Reads due_date of the first signature. A missing board, a missing or empty
            // signatures array, or a missing field gives -1; the sequence getter below works the
            // same way.
            return length != null && length.length() > 0 ? length.optJSONObject(0).optLong("due_date", -1L) : -1L;
        } else {
            return -1L;
        }
    }

    public long getBoardSequence() {
        JSONObject obj = getRequestObject().optJSONObject("board");
        if (obj != null) {
            JSONArray length = obj.optJSONArray("signatures");
            return length != null && length.length() > 0 ? length.optJSONObject(0).optLong("sequence", -1L) : -1L;
        } else {
            return -1L;
        }
    }

    public long getCreatedTime() {
        // created_time is read once and kept for the object's lifetime.
        if (createdTime == null) {
            createdTime = getLongProperty("created_time");
        }
        return createdTime.longValue();
    }

    public String getExtendedLocKey() {
        return getStringProperty("extended_loc_key");
    }

    public long getFeedSequence() {
        // Sequence of the board's first feed, or -1 when there are no feeds.
        JSONObject object = getRequestObject().optJSONObject("board");
        if (object != null) {
            JSONArray feeds = object.optJSONArray("feeds");
            if (feeds != null && feeds.length() > 0) {
                JSONObject feed = feeds.optJSONObject(0);
                return feed.optLong("sequence", -1);
            }
        }
        return -1;
    }

    public String buildUuid(long ll) {
        // Zero-pads the number into the last group, e.g. 42 gives
        // 00000000-0000-0000-0000-000000000042. A value longer than 12 digits widens that group
        // instead of being cut.
        return String.format("00000000-0000-0000-0000-%012d", ll);
    }

    public String[] getLocArgs() {
        JSONArray locArgs = getApsAlert().optJSONArray("loc_args");
        // A missing loc_args array gives an empty array.
        if (locArgs == null) {
            return new String[0];
        }
        String[] strings = new String[locArgs.length()];
        for (int i = 0; i < locArgs.length(); i++) {
            strings[i] = locArgs.optString(i, "");
        }
        return strings;
    }

    public String getLocKey() {
        return getApsAlert().optString("loc_key", "");
    }

    public long getRelationSequence() {
        // Only the first relation of the request's user object is read; -1 means there is none.
        JSONObject object = getRequestObject().optJSONObject("user");
        if (object != null) {
            JSONArray relations = object.optJSONArray("relations");
            if (relations != null && relations.length() > 0) {
                JSONObject relation = relations.optJSONObject(0);
                return relation.optLong("sequence", -1);
            }
        }
        return -1;
    }

    public String getSessionKey() {
        // With loc key MBM the key comes from a top-level session object; otherwise it comes from
        // the session inside the board's first sessions entry. A missing level at any point falls
        // through to the empty string.
        if (getLocKey().equals("MBM")) {
            JSONObject object = getRequestObject().optJSONObject("session");
            if (object != null) {
                return object.optString("session_key");
            }
        } else {
            JSONObject object = getRequestObject().optJSONObject("board");
            if (object != null) {
                JSONArray array = object.optJSONArray("sessions");
                if (array != null) {
                    JSONObject session = array.optJSONObject(0);
                    if (session != null) {
                        JSONObject sessionBody = session.optJSONObject("session");
                        if (sessionBody != null) {
                            return sessionBody.optString("session_key");
                        }
                    }
                }
            }
        }
        return "";
    }

    public String getGroupId() {
        JSONObject object = getRequestObject().optJSONObject("group");
        // Group id from the request's group object, or "" when absent.
        if (object != null) {
            return object.optString("id", "");
        }
        return "";
    }

    public long getTodoDueDate() {
        JSONObject obj = getRequestObject().optJSONObject("board");
        if (obj != null) {
            JSONArray length = obj.optJSONArray("todos");
            return length != null && length.length() > 0 ? length.optJSONObject(0).optLong("due_date", -1L) : -1L;
        } else {
            return -1L;
        }
    }

    public long getTodoSequence() {
        JSONObject obj = getRequestObject().optJSONObject("board");
        if (obj != null) {
            JSONArray length = obj.optJSONArray("todos");
            return length != null && length.length() > 0 ? length.optJSONObject(0).optLong("sequence", -1L) : -1L;
        } else {
            return -1L;
        }
    }

    public long getTransactionExpirationDate() {
        // Same pattern over the first transaction: expiration_date and sequence default to -1, and
        // sub_type and type below default to the empty string.
        JSONObject obj = getRequestObject().optJSONObject("board");
        if (obj != null) {
            JSONArray length = obj.optJSONArray("transactions");
            return length != null && length.length() > 0 ? length.optJSONObject(0).optLong("expiration_date", -1L) : -1L;
        } else {
            return -1L;
        }
    }

    public long getTransactionSequence() {
        JSONObject obj = getRequestObject().optJSONObject("board");
        if (obj != null) {
            JSONArray length = obj.optJSONArray("transactions");
            return length != null && length.length() > 0 ? length.optJSONObject(0).optLong("sequence", -1L) : -1L;
        } else {
            return -1L;
        }
    }

    public String getTransactionSubType() {
        JSONObject object = getRequestObject().optJSONObject("board");
        if (object != null) {
            JSONArray array = object.optJSONArray("transactions");
            if (array != null && array.length() > 0) {
                JSONObject transaction = array.optJSONObject(0);
                return transaction.optString("sub_type", "");
            }
        }
        return "";
    }

    public String getTransactionType() {
        JSONObject object = getRequestObject().optJSONObject("board");
        if (object != null) {
            JSONArray array = object.optJSONArray("transactions");
            if (array != null && array.length() > 0) {
                JSONObject transaction = array.optJSONObject(0);
                return transaction.optString("type", "");
            }
        }
        return "";
    }

    public boolean isContentLibrary() {
        JSONObject object = getRequestObject().optJSONObject("board");
        if (object != null) {
            // A board without is_content_library, or no board at all, counts as false;
            // isServiceRequest works the same way.
            return object.optBoolean("is_content_library", false);
        }
        return false;
    }

    public boolean isServiceRequest() {
        JSONObject object = getRequestObject().optJSONObject("board");
        if (object != null) {
            return object.optBoolean("is_service_request", false);
        }
        return false;
    }

    public boolean isCcRecipient() {
        // Searches the steps of the first transaction for the first step assigned to the current
        // user, and that step's type decides the answer. Later steps are not checked, and false is
        // returned when no step matches.
        JSONObject object = getRequestObject().optJSONObject("board");
        if (object != null) {
            final JSONArray transactions = object.optJSONArray("transactions");
            if (transactions != null && transactions.length() > 0) {
                final JSONObject transaction = transactions.optJSONObject(0);
                final JSONArray steps = transaction.optJSONArray("steps");
                if (steps != null) {
                    for (int i = 0; i < steps.length(); i++) {
                        final JSONObject step = steps.optJSONObject(i);
                        final JSONObject assignee = step.optJSONObject("assignee");
                        if (assignee != null) {
                            final JSONObject user = assignee.optJSONObject("user");
                            if (user != null && TextUtils.equals(user.optString("id"), MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) {
                                return TextUtils.equals(step.optString("type"), "STEP_TYPE_DOCUSIGN_CC");
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public boolean isWorkflow() {
        // Compares the raw board type, so the empty type returned for a missing board is neither a
        // workflow nor a template folder.
        return "BOARD_TYPE_WORKFLOW".equals(getBoardType());
    }

    public boolean isWorkflowTemplateFolder() {
        return "BOARD_TYPE_WORKFLOW_TEMPLATE_FOLDER".equals(getBoardType());
    }

}
