/*
 * Represents a comment or a file, depending on the type passed in, built on Entity's properties
 * and exposed through the meet SDK's Timestamped and ChatMessage interfaces. The first page and
 * the roster are wrapper objects kept in fields and rebuilt only when the id they point to
 * changes. getRoster asks the server for the roster id on every call.
 */
package app.model2;

import android.text.TextUtils;

import com.belrazo.meetsdk.Roster;
import com.belrazo.meetsdk.Timestamped;

import java.util.Objects;
import java.util.UUID;

import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.Request;

public class DocumentEntity extends Entity implements Timestamped, com.belrazo.meetsdk.ChatMessage {

    /**
     * A type of 1 selects the comment branch in getRoster; any other value takes the file branch.
     */
    private int type;
    private BinderPage firstPage;

    private Roster roster;

    public DocumentEntity(SdkClient sdkClient, String key, String value, int type) {
        super(sdkClient, key, value);
        this.type = type;
    }

    /**
     * Falls back to the first page's name when the document's own name property is empty.
     */
    public String getName() {
        String name = super.getStringProperty("name");
        if (TextUtils.isEmpty(name)) {
            BinderPage page = getFirstPage();
            if (page != null) {
                name = page.getName();
            }
        }
        return name;
    }

    /**
     * Keeps one BinderPage per first_page id: a new wrapper carrying this entity's object id is
     * made only when the id changes, and an empty id clears the field so null is returned.
     */
    public BinderPage getFirstPage() {
        String value = super.getStringProperty("first_page");
        if (!TextUtils.isEmpty(value)) {
            if (firstPage == null || !Objects.equals(value, firstPage.getId())) {
                firstPage = new BinderPage();
                firstPage.setId(value);
                firstPage.setObjectId(this.objectId);
            }
        } else {
            firstPage = null;
        }
        return firstPage;
    }

    /**
     * Without an apiClient the text is reported as an empty string instead of being read from the
     * properties.
     */
    public String getText() {
        if (apiClient == null) {
            return "";
        }
        return getStringProperty("text");
    }

    /**
     * Each call sends a new request: the comment branch keys it by comment_id and the file branch
     * by file_id, both set from the entity's binder field. Returns whatever roster holds once
     * sendRequest returns; the handler updates that field for later calls.
     */
    public Roster getRoster() {
        if (type == 1) { //Comment
            Request request = new Request("GET_COMMENT_ROSTER");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(this.objectId);
            request.put("comment_id", this.binder);
            apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
                @Override
                public void onError(ApiResponse response, String requestId) {
                    if (response.isSuccess()) {
                        String id = response.getData().getString("roster_id");
                        // Keeps the existing SessionParticipant when the roster id is unchanged;
                        // the cast holds because only SessionParticipant instances are ever
                        // assigned to roster here. A failed reply sets roster to null.
                        if (roster == null || !Objects.equals(((SessionParticipant) roster).getId(), id)) {
                            roster = new SessionParticipant(apiClient, objectId, id);
                        }
                    } else {
                        roster = null;
                    }
                }
            });
            return roster;
        } else {
            Request request = new Request("GET_FILE_ROSTER");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(this.objectId);
            request.put("file_id", this.binder);
            apiClient.sendRequest(request, new SdkClient.ErrorCallback() {
                @Override
                public void onError(ApiResponse response, String requestId) {
                    if (response.isSuccess()) {
                        String id = response.getData().getString("roster_id");
                        if (roster == null || !Objects.equals(((SessionParticipant) roster).getId(), id)) {
                            roster = new SessionParticipant(apiClient, objectId, id);
                        }
                    } else {
                        roster = null;
                    }
                }
            });
            return roster;
        }
    }

    @Override
    public long getCreatedTime() {
        return super.getLongProperty("created_time");
    }

    public int getType() {
        return type;
    }
}
