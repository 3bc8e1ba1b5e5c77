/*
 * Reads a signature element from its entity's properties and fetches the path of one of its
 * resources. requestResourcePath sends a GET_RESOURCE_PATH request naming the element's object id
 * and its binder field. handleResourcePathResult then passes the caller's callback either the
 * resource_path string or the error. The creator is cached per id, and newSvgTag builds a
 * SignatureField that shares this element's id and object id.
 */
package app.model2;

import android.text.TextUtils;

import java.util.Objects;
import java.util.UUID;

import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

import app.interactor.ResultCallback;

public class SignatureElement extends Entity {
    /**
     * Cached for getCreator and replaced when the stored creator id changes.
     */
    private User creator;

    /**
     * Drops the response silently when cb is null. On success it passes properties.resource_path,
     * or null when the data, the properties or the path is missing; any other status goes to
     * onError2 with the response's code and message.
     */
    private static void handleResourcePathResult(ResultCallback<String> cb, ApiResponse resp, String reqId) {
        if (cb == null) {
            return;
        }

        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            String resourcePath = null;
            ResponseData data = resp.getData();
            if (data != null) {
                ResponseData properties = data.getObject("properties");
                if (properties != null) {
                    resourcePath = properties.getString("resource_path");
                }
            }
            cb.onSuccess(resourcePath);
        } else {
            cb.onError2(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * An empty or null resource name returns at once without a request, and the callback is never
     * called.
     */
    public void requestResourcePath(String resourceName, ResultCallback<String> cb) {
        if (TextUtils.isEmpty(resourceName)) {
            return;
        }

        final Request req = new Request("GET_RESOURCE_PATH");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(binder);
        req.setObjectId(objectId);
        req.put("resource_name", resourceName);
        apiClient.sendRequest(req, (resp, reqId) -> handleResourcePathResult(cb, resp, reqId));
    }

    /**
     * Returns null when no creator id is stored.
     */
    public User getCreator() {
        final String id = super.getStringProperty("creator");
        if (!TextUtils.isEmpty(id)) {
            // update the user only when creator id changed
            if (creator == null || !Objects.equals(creator.getId(), id)) {
                creator = new User(objectId, id);
            }
        } else {
            creator = null;
        }
        return creator;
    }

    public String getElementCurrentSignaturePage() {
        return getStringProperty("element_current_signature_page");
    }

    public String getSvgTag() {
        return super.getStringProperty("svg_tag");
    }

    public int getSvgTagType() {
        return (int) super.getLongProperty("svg_tag_type");
    }

    public boolean isReadonly() {
        return getBooleanProperty("readonly");
    }

    public SignatureField newSvgTag() {
        SignatureField svgTag = new SignatureField();
        svgTag.setId(getId());
        svgTag.setObjectId(getObjectId());
        return svgTag;
    }
}
