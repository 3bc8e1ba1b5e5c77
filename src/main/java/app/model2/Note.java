/*
 * Represents a note whose text, flags and links are read from the inherited property store by key
 * on each call. The page and actor getters wrap the stored ids in linked objects and keep them for
 * as long as the stored id stays the same. The offline flag decides whether created time, updated
 * time, pin, media flag and media duration are read from the store or kept locally. Their setters
 * work only while the note is offline. ensureMediaPath requests a media path under a random key
 * and clears that key when the request ends in a finished error.
 */
package app.model2;

import android.text.TextUtils;

import java.util.UUID;

import app.workflow.ResponseCallback;
import protocol.ApiResponse;

/**
 * Offline, created time, updated time, pin, media flag and media duration come from local fields.
 * Online, each getter reloads its field from the store, which would overwrite any local value.
 */
public class Note extends Entity {

    private long createdTime;
    private long updatedTime;
    private boolean hasMedia;

    /**
     * Starts false with the no-argument constructor; isPending reports this flag unchanged.
     */
    private boolean offline;

    private BinderPage page;

    private BoardCollaborator actor;

    /**
     * Empty until ensureMediaPath assigns a random UUID; that method does nothing while this holds
     * a value.
     */
    private String mediaPath;
    @SuppressWarnings("unused")
    private String pin;

    private long mediaDuration;

    public Note() {
        this(false);
    }

    public Note(boolean offline) {
        this.offline = offline;
    }

    public BoardCollaborator getActor() {
        String actorId = super.getStringProperty("actor");
        if (!TextUtils.isEmpty(actorId)) {
            // A new collaborator is built only when none is cached or its id differs from the
            // stored actor id, so repeated calls with the same id return one instance.
            if (actor == null || !actorId.equals(actor.getId())) {
                actor = new BoardCollaborator();
                actor.setId(actorId);
                actor.setObjectId(objectId);
            }
        } else {
            // With no stored actor id, a fresh empty collaborator is returned on every call
            // instead of null.
            actor = new BoardCollaborator();
        }

        return actor;
    }

    public String getCustomInfo() {
        return super.getStringProperty("custom_info");
    }

    public long getMediaDuration() {
        // The value is stored back in its rounded form: 1500 ms becomes ceil(1.5) × 1000 = 2000,
        // while 2000 stays 2000 and 0 stays 0.
        if (!offline) {
            mediaDuration = super.getLongProperty("media_duration");
        }
        // rounded up to whole seconds
        return mediaDuration = (long) (Math.ceil(mediaDuration / 1000.0) * 1000);
    }

    public BinderPage getPage() {
        String pageId = super.getStringProperty("page");
        if (!TextUtils.isEmpty(pageId)) {
            // Same caching rule as getActor: the page is rebuilt only when the stored page id
            // changes, and the new page shares this note's objectId.
            if (page == null || !pageId.equals(page.getId())) {
                page = new BinderPage();
                page.setId(pageId);
                page.setObjectId(objectId);
            }
        } else {
            // With no stored page id, a fresh empty page is returned on every call.
            page = new BinderPage();
        }
        return page;
    }

    public long getCreatedTime() {
        if (!offline) {
            createdTime = super.getLongProperty("created_time");
        }
        return createdTime;
    }

    public String getPin() {
        if (!offline) {
            pin = getStringProperty("pin");
        }
        return pin;
    }

    public String getRichText() {
        return super.getStringProperty("rich_text");
    }

    public String getText() {
        return super.getStringProperty("text");
    }

    public String getUrlPreview() {
        return getStringProperty("url_preview");
    }

    public long getUpdatedTime() {
        if (!offline) {
            updatedTime = super.getLongProperty("updated_time");
        }
        return updatedTime;
    }

    public boolean hasMedia() {
        if (!offline) {
            hasMedia = super.getBooleanProperty("has_media");
        }
        return hasMedia;
    }

    public boolean isDeleted() {
        return super.getBooleanProperty("is_deleted");
    }

    public boolean isBlocked() {
        return super.getBooleanProperty("is_blocked");
    }

    public boolean isModified() {
        return super.getBooleanProperty("is_modified");
    }

    /** Whether the note was made here and has not reached the server yet. */
    public boolean isPending() {
        return offline;
    }

    public void setOffline(boolean offline) {
        if (this.offline != offline) {
            this.offline = offline;
        }
    }

    public void setCreatedTime(long createdTime) {
        // Online, the setter throws instead of storing, because getCreatedTime would replace the
        // local value from the store on its next call.
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.createdTime = createdTime;
    }


    public void setPin(String pin) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.pin = pin;
    }

    public void setUpdatedTime(long updatedTime) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.updatedTime = updatedTime;
    }

    public void setHasMedia(boolean hasMedia) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.hasMedia = hasMedia;
    }

    public void ensureMediaPath(Callback callback) {
        // The UUID is assigned before the request starts, so a second call made while the request
        // is in flight sends nothing.
        if (TextUtils.isEmpty(mediaPath)) {
            mediaPath = UUID.randomUUID().toString();

            super.fetchPath("media_path", mediaPath, new ResponseCallback("media_path", callback) {
                @Override
                public void onError(ApiResponse response, String result) {
                    super.onError(response, result);
                    // Only a finished error clears the key, so a later call can make a new one;
                    // other errors leave it set and block any retry.
                    if (response.isFinished()) {
                        mediaPath = null;
                    }
                }
            });
        }
    }

    /** The same as getActor. */
    public BoardCollaborator getCreator() {
        return getActor();
    }
}
