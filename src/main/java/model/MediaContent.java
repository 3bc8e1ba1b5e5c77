package model;

import android.text.TextUtils;

import app.model2.FileResource;

/**
 * The audio or video of a chat feed, backed by the feed's resource. It is available while the
 * resource can be fetched: it has a URL or a content path.
 */
public class MediaContent {

    private final FileResource resource;

    public MediaContent(FileResource resource) {
        this.resource = resource;
    }

    public boolean isAvailable() {
        return !TextUtils.isEmpty(resource.getUrl()) || !TextUtils.isEmpty(resource.getContentPath());
    }
}
