/*
 * Describes a file resource whose content fields come from entity properties; linked User,
 * FileItem and FileResource objects are built from stored ids. The two update methods ask the
 * server for a path property through fetchPath, and they share pendingRequestId so only one such
 * fetch runs at a time on this object. getDisplayName prefers the linked file's name. getFullName
 * adds the extension from the stored name when the display name has none.
 */
package app.model2;

import android.text.TextUtils;

import java.util.Objects;
import java.util.UUID;

import app.util.PathUtils;
import app.workflow.ResponseCallback;

import protocol.ApiResponse;

public class FileResource extends Entity{
    /**
     * Non-empty while a path fetch is outstanding. It is cleared only when a successful response
     * arrives, so after a failed response later update calls on this object send nothing.
     */
    private String pendingRequestId;
    private User resource;
    private FileItem resourceFile;

    public void updateContentPath(Callback callback) {
        // A call made while either path fetch is pending is dropped, and its callback is never
        // used.
        if (TextUtils.isEmpty(pendingRequestId)) {
            pendingRequestId = UUID.randomUUID().toString();
            String field = "content_path";
            super.fetchPath(field, pendingRequestId, new ResponseCallback(field, callback) {
                @Override
                public void onError(final ApiResponse response, String requestId) {
                    super.onError(response, requestId);
                    if (response.isSuccess()) {
                        pendingRequestId = null;
                    }
                }
            });
        }
    }

    public void updateResourceWithAnnotationPath(Callback callback) {
        if (TextUtils.isEmpty(pendingRequestId)) {
            pendingRequestId = UUID.randomUUID().toString();
            String field = "resource_with_annotation_path";
            super.fetchPath(field, pendingRequestId, new ResponseCallback(field, callback) {
                @Override
                public void onError(final ApiResponse response, String requestId) {
                    super.onError(response, requestId);
                    if (response.isSuccess()) {
                        pendingRequestId = null;
                    }
                }
            });
        }
    }

    public long getContentLength() {
        return super.getLongProperty("content_length");
    }

    public String getContentType() {
        return  super.getStringProperty("content_type");
    }

    public User getResource() {
        // Reuses the cached User while the stored id is unchanged, builds a new one when the id
        // differs, and drops it when the property is empty.
        String id = super.getStringProperty("resource");
        if (!TextUtils.isEmpty(id)) {
            if (resource == null || !Objects.equals(resource.getId(), id)) {
                resource = new User(objectId, id);
            }
        } else {
            resource = null;
        }

        return resource;
    }

    public FileItem getResourceFile() {
        // Same caching rule as getResource, applied to a FileItem scoped to this object's binder.
        String id = super.getStringProperty("resource_file");
        if (!TextUtils.isEmpty(id)) {
            if (resourceFile == null || !Objects.equals(resourceFile.getId(), id)) {
                resourceFile = new FileItem();
                resourceFile.setId(id);
                resourceFile.setObjectId(objectId);
            }
        } else {
            resourceFile = null;
        }

        return resourceFile;
    }

    public FileResource getAttachedMeetChatResource() {
        // Unlike the two getters above, this builds a new object on every call.
        String id = getStringProperty("attached_meet_chat_resource");
        FileResource resource = null;
        if(!TextUtils.isEmpty(id)){
            resource = new FileResource();
            resource.setId(String.valueOf(id));
            resource.setObjectId(getObjectId());
        }
        return resource;
    }

    public String getDisplayName() {
        if (getResourceFile() != null) {
            return getResourceFile().getName();
        } else {
            return super.getStringProperty("name");
        }
    }

    public String getFullName() {
        // E.g. a display name "Report" with a stored name "report.pdf": no extension is found in
        // the first, pdf is found in the second, and "Report.pdf" is returned. "Report.docx" would
        // be returned unchanged.
        String name = getDisplayName();
        String ext = PathUtils.getExtension(name);
        if (TextUtils.isEmpty(ext)) {
            ext = PathUtils.getExtension(getName());
            if (!TextUtils.isEmpty(ext)) {
                name = String.format("%s.%s", name, ext);
            }
        }
        return name;
    }

    public String getName() {
       return super.getStringProperty("name");
    }

    public String getContentPath() {
        return super.getStringProperty("content_path");
    }

    public long getSequence() {
        return super.getLongProperty("sequence");
    }

    public int getStatus() {
        return super.getIntProperty("status");
    }
    public String getUrl() {
        return super.getStringProperty("url");
    }

    public String getSignerName() {
        return super.getStringProperty("signer_name");
    }

    /** The size of the resource in bytes (its content length). */
    public long getSize() {
        return getContentLength();
    }
}
