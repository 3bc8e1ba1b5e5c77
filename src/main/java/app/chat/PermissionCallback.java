package app.chat;

/**
 * Answer of an upload permission check: whether the message may be uploaded.
 */
public interface PermissionCallback {

    void onResult(boolean allowed);
}
