/*
 * Holds the arguments of one held-back location upload as a single PendingCall value. Each field
 * is final and set once in the constructor, while tags and resultRef keep the caller's own
 * objects.
 */
package app.interactor;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.base.PendingCall;
import chat.PermissionCallback;
import app.conversation.Conversation;
import app.model2.FolderItem;

/**
 * Arguments of a location upload that a MessageInterceptor took over after the upload check allowed it; owner is that check's callback.
 */
public final class PendingLocationFileTask implements PendingCall {
    public final PermissionCallback owner;
    public final Conversation message;
    public final String requestId;
    public final FolderItem folder;
    public final String path;
    public final String name;
    public final long width;
    public final long height;
    public final String thumbnailPath;
    /**
     * The map is stored by reference, not copied, so later changes the caller makes to it show up
     * here. An empty or null map is kept as it is.
     */
    public final Map<String, String> tags;
    public final boolean suppressFeed;
    public final ResultCallback callback;
    /**
     * This is the caller's own AtomicReference, so a result set through it by either side is
     * visible to the other.
     */
    public final AtomicReference resultRef;

    /**
     * Arguments go in unchecked. Width and height are both long, so swapping them at a call site
     * compiles and is stored silently.
     */
    public PendingLocationFileTask(PermissionCallback owner,
            Conversation message,
            String requestId,
            FolderItem folder,
            String path,
            String name,
            long width,
            long height,
            String thumbnailPath,
            Map<String, String> tags,
            boolean suppressFeed,
            ResultCallback callback,
            AtomicReference resultRef) {
        this.owner = owner;
        this.message = message;
        this.requestId = requestId;
        this.folder = folder;
        this.path = path;
        this.name = name;
        this.width = width;
        this.height = height;
        this.thumbnailPath = thumbnailPath;
        this.tags = tags;
        this.suppressFeed = suppressFeed;
        this.callback = callback;
        this.resultRef = resultRef;
    }
}
