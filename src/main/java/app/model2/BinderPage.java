/*
 * Reads one page of a binder from its entity's properties. Most getters look up a named property
 * through the Entity base class and convert it. Linked objects such as the file, original
 * resource, creator and board are built from stored ids and the page's object id. Each set...Path
 * method starts a one-time asynchronous path fetch and keeps its request id in a field, so later
 * calls do nothing while that field is set; a finished error clears it so the fetch can be
 * retried. Page type and creator are cached per instance, while page tags and DDRs are parsed from
 * JSON on every call.
 */
package app.model2;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.workflow.ResponseCallback;

import protocol.ApiResponse;

public class BinderPage extends Entity {

    /**
     * Like thumbnailPath, originalImagePath and backgroundPath, this holds the request id of a
     * path fetch, not a path. Its set...Path method sets it, and only a finished error of that
     * fetch clears it.
     */
    private String vectorPath;
    private String thumbnailPath;
    private String originalImagePath;
    /**
     * When non-empty, getCard returns this in place of the card property.
     */
    private String cardPath;
    private String backgroundPath;
    private BoardCollaborator creator;
    /**
     * The cached page_type, filled by the first getPageType call and not reread afterwards.
     */
    private Integer pageType = null;

    public long getSequence() {
        return super.getLongProperty("sequence");
    }

    /**
     * Builds a new SignDocument from the stored file id and this page's object id on every call;
     * null when no file id is stored.
     */
    public SignDocument getFile() {
        String id = super.getStringProperty("file");
        if (!TextUtils.isEmpty(id)) {
            SignDocument doc = new SignDocument();
            doc.setId(id);
            doc.setObjectId(objectId);
            return doc;
        }
        return null;
    }

    public String getThumbnailPath() {
        return super.getStringProperty("thumbnail_path");
    }

    public long getThumbnail() {
        return super.getLongProperty("thumbnail");
    }

    /** How a shared page may be downloaded; 0 allows it. */
    public int getDownloadMode() {
        return super.getIntProperty("download_mode");
    }

    /**
     * Reads page_type only on the first call; later calls return the cached value even if the
     * property changes.
     */
    public int getPageType() {
        if (pageType == null) {
            pageType = super.getIntProperty("page_type");
        }
        return pageType;
    }

    public long getUpdatedTime() {
        return super.getLongProperty("updated_time");
    }

    public String getUrl() {
        return super.getStringProperty("url");
    }

    public String getVectorResourceName() {
        return super.getStringProperty("vector_resource_name");
    }

    public String getVectorPath() {
        return super.getStringProperty("vector_path");
    }

    public long getVector() {
        return super.getLongProperty("vector");
    }

    public String getVectorUrl() {
        return super.getStringProperty("vector_url");
    }

    public long getWidth() {
        return super.getLongProperty("width");
    }

    /**
     * Any positive elements_count counts; zero gives false.
     */
    public boolean hasElements() {
        return getElementsCount() > 0;
    }

    /** The page's PDF form fields, as JSON. */
    public String getFormFields() {
        return super.getStringProperty("form_fields");
    }

    /**
     * Goes through getCard, so a non-empty cardPath counts as a card even when the card property
     * is empty.
     */
    public boolean hasCard() {
        String card = this.getCard();
        return !TextUtils.isEmpty(card);
    }

    public boolean hasOriginalImage() {
        return super.getBooleanProperty("has_original_image");
    }

    public boolean hasThumbnail() {
        return super.getBooleanProperty("has_thumbnail");
    }

    public boolean isDeleted() {
        return super.getBooleanProperty("is_deleted");
    }

    public int getStatus() {
        return super.getIntProperty("status");
    }

    public boolean isPendingConversion() {
        return super.getBooleanProperty("is_pending_conversion");
    }

    /** Tells the callback when the page has loaded, through a fetch of its thumbnail path. */
    public void addCallback(Callback cb) {
        // Uses a new request id on every call, so unlike setThumbnailPath each call starts its own
        // fetch.
        super.fetchPath("thumbnail_path", UUID.randomUUID().toString(), new ResponseCallback("thumbnail_path", cb));
    }

    /**
     * False when no original resource id is stored; otherwise the content type must equal
     * "image/gif" exactly.
     */
    public boolean isGif() {
        final FileResource resource = getOriginalResource();
        return resource != null && "image/gif".equals(resource.getContentType());
    }

    /**
     * A missing tag means enabled, and only a value of exactly "0" disables it, so "1", "false" or
     * "" all return true.
     */
    public boolean isAutoSaveNote() {
        Map<String, String> pageTags = getPageTags();
        if (pageTags.containsKey("auto_save_note")) {
            return !"0".equals(pageTags.get("auto_save_note"));
        }
        return true;
    }

    /**
     * Page types 30, 40 and 70 count as document pages; any other value does not.
     */
    public boolean isDocumentPage() {
        int type = getPageType();
        return type == 30 || type == 40 || type == 70;
    }

    public boolean isPageType80() {
        final int pageType = getPageType();
        return 80 == pageType;
    }

    public boolean isServerPage() {
        return super.getBooleanProperty("is_server_page");
    }

    /**
     * Accepts both the "image/tif" and "image/tiff" content types.
     */
    public boolean isTiff() {
        final FileResource resource = getOriginalResource();
        return resource != null && ("image/tif".equals(resource.getContentType()) || "image/tiff".equals(resource.getContentType()));
    }

    /**
     * Does nothing while backgroundPath holds an earlier request id. The callback goes only to a
     * fetch this call starts, so a call made while one is pending gets no answer.
     */
    public void setBackgroundPath(Callback cb) {
        if (TextUtils.isEmpty(backgroundPath)) {
            backgroundPath = UUID.randomUUID().toString();
            super.fetchPath("background_path", backgroundPath, new ResponseCallback("background_path", cb) {
                @Override
                public void onError(ApiResponse resp, String reqId) {
                    super.onError(resp, reqId);
                    // Clears the id only once the error response is finished, so a later call can
                    // start a new fetch. A success leaves it set, so no further fetch runs after
                    // one succeeds.
                    if (resp.isFinished()) {
                        backgroundPath = null;
                    }
                }
            });
        }
    }

    /**
     * The same one-time fetch as setBackgroundPath, keyed on originalImagePath.
     */
    public void setOriginalImagePath(Callback cb) {
        if (TextUtils.isEmpty(originalImagePath)) {
            originalImagePath = UUID.randomUUID().toString();
            super.fetchPath("original_image_path", originalImagePath, new ResponseCallback("original_image_path", cb) {
                @Override
                public void onError(ApiResponse resp, String reqId) {
                    super.onError(resp, reqId);
                    if (resp.isFinished()) {
                        originalImagePath = null;
                    }
                }
            });
        }
    }

    public long getCreatedTime() {
        return super.getLongProperty("created_time");
    }

    /**
     * The same one-time fetch, keyed on thumbnailPath; fetchThumbnail calls this.
     */
    public void setThumbnailPath(Callback cb) {
        if (TextUtils.isEmpty(thumbnailPath)) {
            thumbnailPath = UUID.randomUUID().toString();
            super.fetchPath("thumbnail_path", thumbnailPath, new ResponseCallback("thumbnail_path", cb) {
                @Override
                public void onError(ApiResponse resp, String reqId) {
                    super.onError(resp, reqId);
                    if (resp.isFinished()) {
                        thumbnailPath = null;
                    }
                }
            });
        }
    }

    /**
     * The same one-time fetch for the vector path, keyed on vectorPath.
     */
    public void setVectorPath(Callback cb) {
        if (TextUtils.isEmpty(vectorPath)) {
            vectorPath = UUID.randomUUID().toString();
            super.fetchPath("vector_path", vectorPath, new ResponseCallback("vector_path", cb) {
                @Override
                public void onError(ApiResponse resp, String reqId) {
                    super.onError(resp, reqId);
                    if (resp.isFinished()) {
                        vectorPath = null;
                    }
                }
            });
        }
    }

    public boolean isOriginalImageExist() {
        return super.getBooleanProperty("original_image_exist");
    }

    public String getBackgroundPath() {
        return super.getStringProperty("background_path");
    }

    public long getBackground() {
        return super.getLongProperty("background");
    }

    public String getBinderId() {
        return super.getStringProperty("binder_id");
    }

    public int getCommentsCount() {
        return (int) super.getLongProperty("comments_count");
    }

    /**
     * Returns an empty string, never null, when no original resource id is stored; otherwise the
     * content type that resource reports.
     */
    public String getMimeType() {
        final FileResource resource = getOriginalResource();
        if (resource != null) {
            return resource.getContentType();
        }
        return "";
    }

    /**
     * Keeps one BoardCollaborator per creator id. It is reused while the stored id matches,
     * rebuilt when the id changes, and set to null when no creator is stored.
     */
    public BoardCollaborator getCreator() {
        String id = super.getStringProperty("creator");
        if (!TextUtils.isEmpty(id)) {
            if ((creator == null) || !Objects.equals(creator.getId(), id)) {
                creator = new BoardCollaborator(objectId, id);
            }
        } else {
            creator = null;
        }
        return creator;
    }

    /**
     * Parses ddrs as a JSON array of objects into id/value pairs. It returns null when the
     * property is empty or any element fails. A missing value throws and nulls the whole list,
     * while a missing id becomes an empty string. Example: [{"id":"a","value":"1"},{"value":"2"}]
     * gives (a,1) and ("",2).
     */
    public List<KeyValuePair> getDdrs() {
        String ddrJson = super.getStringProperty("ddrs");
        if (TextUtils.isEmpty(ddrJson)) {
            return null;
        }
        List<KeyValuePair> ddrs = null;
        try {
            ddrs = new ArrayList<>();
            JSONArray ja = new JSONArray(ddrJson);
            for (int i = 0; i < ja.length(); i++) {
                JSONObject object = ja.optJSONObject(i);
                KeyValuePair kvp = new KeyValuePair(object.optString("id"), object.getString("value"));
                ddrs.add(kvp);
            }
        } catch (JSONException e) {
            Log.w("BinderPage", "", e);
            return null;
        }

        return ddrs;
    }

    public String getDescription() {
        return super.getStringProperty("description");
    }

    public int getEditorType() {
        return super.getIntProperty("editor_type");
    }

    public int getElementsCount() {
        return (int) super.getLongProperty("elements_count");
    }

    /**
     * Like getFile, but builds a FileItem; null when no file id is stored.
     */
    public FileItem getFileResource() {
        String id = super.getStringProperty("file");
        if (!TextUtils.isEmpty(id)) {
            FileItem resource = new FileItem();
            resource.setId(id);
            resource.setObjectId(objectId);
            return resource;
        }
        return null;
    }

    public String getCard() {
        if (TextUtils.isEmpty(cardPath)) {
            return super.getStringProperty("card");
        } else {
            return cardPath;
        }
    }

    public long getHeight() {
        return super.getLongProperty("height");
    }

    public String getName() {
        return super.getStringProperty("name");
    }

    @Override
    public String toString() {
        return super.toString() + " pageType=" + getPageType() + " size=(" + getWidth() + ":" + getHeight() + ")";
    }

    public String getOriginalResourceName() {
        return super.getStringProperty("original_resource_name");
    }

    /**
     * Builds a new FileResource per call from original_resource. It is null when none is stored,
     * which isGif, isTiff and getMimeType treat as having no type.
     */
    public FileResource getOriginalResource() {
        String id = super.getStringProperty("original_resource");
        if (!TextUtils.isEmpty(id)) {
            FileResource resource = new FileResource();
            resource.setId(id);
            resource.setObjectId(objectId);
            return resource;
        }
        return null;
    }

    /**
     * Returns a new map on each call, empty when page_tags is empty or not a JSON object. Values
     * are read with getString, which coerces non-string JSON values, so a tag stored as the number
     * 0 comes back as "0" and disables isAutoSaveNote.
     */
    public Map<String, String> getPageTags() {
        Map<String, String> pageTags = new HashMap<>();
        String pageTagJson = super.getStringProperty("page_tags");
        if (!TextUtils.isEmpty(pageTagJson)) {
            try {
                JSONObject ja = new JSONObject(pageTagJson);
                final Iterator<String> keys = ja.keys();
                if (keys != null) {
                    while (keys.hasNext()) {
                        String key = keys.next();
                        pageTags.put(key, ja.getString(key));
                    }
                }
            } catch (JSONException e) {
                // Parse errors are logged and swallowed; the map keeps any entries added before
                // the failure.
                Log.w("BinderPage", "", e);
            }
        }
        return pageTags;
    }

    public String getPageTypeString() {
        return super.getStringProperty("page_type_string");
    }

    public int getPositionCommentsCount() {
        return (int) super.getLongProperty("position_comments_count");
    }

    public long getRotate() {
        return super.getLongProperty("rotate");
    }

    /** The board the page belongs to: its object id. */
    public Board getBinder() {
        // A new Board on each call, carrying only the page's object id.
        return new Board(objectId);
    }

    public long getPageNumber() {
        return super.getLongProperty("page_number");
    }

    /** The page's thumbnail as a loader takes it: its local path, empty until fetched. */
    public String getThumbnailUrl() {
        return getThumbnailPath();
    }

    /** Fetches the thumbnail (setThumbnailPath). */
    public void fetchThumbnail(Callback cb) {
        setThumbnailPath(cb);
    }
}
