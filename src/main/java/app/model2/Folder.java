/*
 * Models a folder entity whose creator, step and reference list come from its properties and the
 * server. Creator and sequence are cached after the first read. getReferenceFiles sends a
 * RETRIEVE_LIST request and returns a list that onReferencesRetrieved later fills in place with
 * FileItem and BinderPage objects. referencesRequestId ties each response to the latest request.
 */
package app.model2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

public class Folder extends Entity {
    private long sequence = -1;
    private BoardCollaborator creator;
    private List<Entity> referenceFiles;
    private String referencesRequestId;

    public Folder() {
    }

    public Folder(String binderId, String entityId) {
        super(binderId, entityId);
    }

    public final BoardCollaborator getCreator() {
        // Built once; a creator id that changes later is not picked up.
        if (creator == null) {
            String id = super.getStringProperty("creator");
            if (!TextUtils.isEmpty(id)) {
                creator = new BoardCollaborator(objectId, id);
            }
        }
        return creator;
    }

    public final Long getStep() {
        // Reads step from the custom_data JSON, e.g. {"step":3} gives 3. Empty data gives null,
        // and data that fails to parse or lacks step raises a RuntimeException.
        final String customData = getStringProperty("custom_data");
        if (!TextUtils.isEmpty(customData)) {
            try {
                final JSONObject obj = new JSONObject(customData);
                return obj.getLong("step");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    public List<Entity> getReferenceFiles() {
        if (referenceFiles == null) {
            referenceFiles = new ArrayList<>();
        }
        // The same list object is cleared and returned every time, so callers holding it see the
        // entries that the response adds.
        referenceFiles.clear();
        final Request request = new Request("RETRIEVE_LIST");
        final String reqId = UUID.randomUUID().toString();
        // Only the newest request id is kept, so responses to earlier calls are ignored when they
        // arrive.
        referencesRequestId = reqId;
        request.setRequestId(reqId);
        request.setObjectId(objectId);
        request.setItemId(binder);
        request.put("property", "reference_files");
        // The lambda passes the captured reqId, not the id given back by the client.
        apiClient.sendRequest(request, (apiResponse, requestId1) -> onReferencesRetrieved(apiResponse, reqId));
        return referenceFiles;
    }

    /** True when the folder references no file or page. */
    public boolean isEmpty() {
        return getReferenceFiles().isEmpty();
    }

    public final long getCreatedTime() {
        return super.getLongProperty("created_time");
    }

    public final long getSequence() {
        // -1 marks an unread sequence, so a stored negative value is read again on every call.
        if (sequence < 0) {
            sequence = super.getLongProperty("sequence");
        }
        return sequence;
    }

    public final int getType() {
        return super.getIntProperty("type");
    }

    public final long getUpdatedTime() {
        return super.getLongProperty("updated_time");
    }

    public boolean isDeleted() {
        return super.getBooleanProperty("is_deleted");
    }

    public boolean isOriginalFileDeleted() {
        return super.getBooleanProperty("is_original_file_deleted");
    }

    private void onReferencesRetrieved(final ApiResponse response, String requestId) {
        if (!requestId.equals(referencesRequestId)) {
            return;
        }
        // A failed status, missing data or a missing list leaves the list as it was cleared.
        if (response.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
            return;
        }
        final ResponseData responseData = response.getData();
        if (null == responseData) {
            return;
        }
        final List<ResponseData> refs = responseData.getList("reference_files");
        if (null == refs) {
            return;
        }
        for (ResponseData ref : refs) {
            final String entityId = ref.getString("id");
            final String type = ref.getString("type");
            addReferenceFile(type, entityId);
        }
    }

    private void addReferenceFile(String type, String entityId) {
        // Entries of any type other than FILE or PAGE are dropped without notice.
        if ("FILE".equals(type)) {
            final FileItem refFile = new FileItem();
            refFile.setId(entityId);
            refFile.setObjectId(objectId);
            referenceFiles.add(refFile);
        } else if ("PAGE".equals(type)) {
            final BinderPage refPage = new BinderPage();
            refPage.setId(entityId);
            refPage.setObjectId(objectId);
            referenceFiles.add(refPage);
        }
    }

    public final long getEndTime() {
        return super.getLongProperty("end_time");
    }
}
