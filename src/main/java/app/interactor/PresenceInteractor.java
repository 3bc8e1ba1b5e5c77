/*
 * Declares presence operations, namely setting one's own status and out-of-office window, querying
 * contacts or given user ids, and subscribing listeners to updates, plus two value classes.
 * MessageData converts between a status message's JSON form and its title, default index, free
 * text and type. PresenceData holds one user's presence; its constructor parses the raw msg JSON
 * through MessageData, and its predicates classify the numeric status.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;

import app.model2.User;

import org.json.JSONException;
import org.json.JSONObject;

public interface PresenceInteractor {
    void updateStatus(
            int status,
            String title,
            String message,
            String type,
            ResultCallback<Void> callback);

    void queryContacts(ResultCallback<List<PresenceData>> callback);

    void subscribe(PresenceListener listener);

    void updateOoo(
            long fromTime,
            long toTime,
            int status,
            String title,
            String msg,
            ResultCallback<Void> callback);

    void query(Collection<String> ids, ResultCallback<List<PresenceData>> callback);

    void unsubscribe(PresenceListener listener);

    void release();

    interface PresenceListener {
        void onPresenceUpdated(List<PresenceData> presences);
    }

    /**
     * Immutable parsed status message. An index of 0 or more selects a preset message, in which
     * case the free text is dropped.
     */
    final class MessageData {
        final public String title;
        final public int index;
        final public String message;
        final public String type;

        MessageData(String title, int index, String message, String type) {
            this.title = title == null ? "" : title;
            this.index = index;
            // Example: index 2 with message "brb" stores ""; index -1 with "brb" keeps "brb"; a
            // null message becomes "" either way.
            this.message = index >= 0 || message == null ? "" : message;
            this.type = type;
        }

        /**
         * Never returns null: a null or empty string, or JSON that fails to parse, yields an empty
         * message with index -1. A missing title, msg or type becomes "" through optString.
         */
        public static MessageData parse(String json) {
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonMessage = new JSONObject(json);
                    final String title = jsonMessage.optString("title");
                    // Without DefaultIndex the index is -1, meaning free text; a non-numeric
                    // DefaultIndex throws and is handled by the catch below.
                    final int index = jsonMessage.has("DefaultIndex") ?
                            jsonMessage.getInt("DefaultIndex") : -1;
                    final String msg = jsonMessage.optString("msg");
                    final String type = jsonMessage.optString("type");
                    return new MessageData(title, index, msg, type);
                } catch (JSONException e) {
                    Log.w("MessageData", "", e);
                }
            }
            return new MessageData("", -1, "", "");
        }

        /**
         * Builds the form that parse reads: DefaultIndex is written only when it is 0 or more, and
         * msg and type only when they are non-empty, so absent keys read back as -1 or "".
         */
        String toJson() {
            final JSONObject json = new JSONObject();
            try {
                if (!TextUtils.isEmpty("title")) {
                    json.put("title", title);
                }
                if (index >= 0) {
                    json.put("DefaultIndex", index);
                }
                if (!TextUtils.isEmpty(message)) {
                    json.put("msg", message);
                }
                if (!TextUtils.isEmpty(type)) {
                    json.put("type", type);
                }
            } catch (JSONException e) {
                Log.w("MessageData", "", e);
            }
            return json.toString();
        }
    }

    /**
     * One user's presence as received; all fields are final and set once in the constructor.
     */
    final class PresenceData {
        final public String userId;
        final public int status;
        final public String title;
        final public int index;
        final public String message;
        final public String type;
        final public long startTime;
        final public long endTime;
        final public boolean isCustomized;
        final public long accessedTime;
        final public boolean hasPushNtf;
        final public long timestamp;
        final public User user;
        /** The status as the contact lists' sort order (the same value as status). */
        final public int order;

        public PresenceData(String userId,
                            int status,
                            long startTime,
                            long endTime,
                            String msg,
                            boolean isCustomized,
                            long accessedTime,
                            boolean hasPushNtf,
                            long timestamp,
                            User user) {
            this.userId = userId;
            this.status = status;
            this.startTime = startTime;
            this.endTime = endTime;
            // The raw msg JSON is split into title, index, message and type; bad or empty JSON
            // gives empty strings and index -1.
            MessageData messageData = MessageData.parse(msg);
            this.title = messageData.title;
            this.index = messageData.index;
            this.message = messageData.message;
            this.type = messageData.type;
            this.isCustomized = isCustomized;
            this.accessedTime = accessedTime;
            this.hasPushNtf = hasPushNtf;
            this.timestamp = timestamp;
            this.user = user;
            this.order = status;
        }

        /** No status is known for the user yet (none was ever set). */
        public boolean isUnknown() {
            return status == 0;
        }

        /** The user is online (status 100). */
        public boolean isOnline() {
            return status == 100;
        }

        public boolean isBusy() {
            return status == 400;
        }

        /**
         * Status 300 counts as auto-away only when isCustomized is false, push notifications are
         * on and an access time above zero is recorded; otherwise this returns false.
         */
        public boolean isAutoAway() {
            return status == 300
                    && !isCustomized
                    && hasPushNtf
                    && accessedTime > 0;
        }

        @Override
        public String toString() {
            return "PresenceData{" +
                    "userId='" + userId + '\'' +
                    ", status=" + status +
                    ", title='" + title + '\'' +
                    ", message='" + message + '\'' +
                    ", type='" + type + '\'' +
                    ", index=" + index +
                    ", startTime=" + startTime +
                    ", endTime=" + endTime +
                    ", isCustomized=" + isCustomized +
                    ", accessedTime=" + accessedTime +
                    ", hasPushNtf=" + hasPushNtf +
                    '}';
        }
    }
}
