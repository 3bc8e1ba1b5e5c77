/*
 * Meeting that is itself a Board, adding a topic, a lazily cached meet key and settable enabled,
 * limit and count values. hasCallFlag asks the server for the tags list and scans it through
 * checkCallFlag for a call flag whose value is true.
 */
package app.model2;

import android.text.TextUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

public class MeetingEntity extends Board {
    private boolean enabled;
    private int limit;
    private int count;
    /**
     * The meet key counts as unset while null or empty and is read from the meet_key property
     * until a non-empty value is cached.
     */
    private AtomicReference<String> meetKey = new AtomicReference<>(null);

    public MeetingEntity(String id) {
        super(id);
    }

    /** The meet is a board itself: its members are the board's. */
    public Board getBoard() {
        return this;
    }

    public String getTopic() {
        return super.getStringProperty("topic");
    }

    public String getMeetKey() {
        if (TextUtils.isEmpty(meetKey.get())) {
            meetKey.set(super.getStringProperty("meet_key"));
        }
        return meetKey.get();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sends RETRIEVE_LIST for the tags property of this object. The handler can only set the local
     * AtomicBoolean to true, and the method returns that flag's value as it stands when
     * sendRequest returns.
     */
    public boolean hasCallFlag() {
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.getObjectId());
        request.put("property", "tags");
        AtomicBoolean flag = new AtomicBoolean(false);
        apiClient.sendRequest(request, (response, requestId) -> checkCallFlag(flag, response, requestId));
        return flag.get();
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Builds a KeyValue for each returned tag id and sets the flag when its key is API_MXCallFlag
     * and its value is the text "true". A failed response, a missing payload or a missing list
     * leaves the flag false.
     */
    private void checkCallFlag(AtomicBoolean flag, ApiResponse response, String requestId) {
        if (response.isSuccess()) {
            ResponseData payload = response.getData();
            if (payload != null) {
                List<ResponseData> items = payload.getList("tags");
                if (items != null) {
                    for (ResponseData item : items) {
                        KeyValue tag = new KeyValue();
                        tag.setId(item.getString("id"));
                        tag.setObjectId(this.getObjectId());
                        if ("API_MXCallFlag".equals(tag.getKey())) {
                            if (Boolean.TRUE.toString().equals(tag.getValue())) {
                                flag.set(true);

                            }
                        }
                    }
                }
            }
        }
    }
}
