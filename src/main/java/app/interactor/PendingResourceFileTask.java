/*
 * Holds the arguments of a deferred resource-file upload as one PendingCall value, in nine public
 * final fields. The constructor stores each argument unchanged, and nothing in the class reads or
 * alters them afterwards.
 */
package app.interactor;

import java.util.concurrent.atomic.AtomicReference;

import app.base.PendingCall;
import chat.PermissionCallback;
import app.conversation.Conversation;
import app.model2.FolderItem;

/**
 * Arguments of a resource upload that a MessageInterceptor took over after the upload check allowed it; owner is that check's callback.
 */
public final class PendingResourceFileTask implements PendingCall {
    public final PermissionCallback owner;
    public final Conversation message;
    public final String requestId;
    public final FolderItem folder;
    /**
     * The source is a file path string, where PendingUriFileTask keeps a Uri in the same slot.
     */
    public final String path;
    public final String name;
    public final boolean suppressFeed;
    public final ResultCallback callback;
    /**
     * A raw AtomicReference, so the type of the value it holds is not checked at compile time.
     */
    public final AtomicReference resultRef;

    public PendingResourceFileTask(PermissionCallback owner,
            Conversation message,
            String requestId,
            FolderItem folder,
            String path,
            String name,
            boolean suppressFeed,
            ResultCallback callback,
            AtomicReference resultRef) {
        this.owner = owner;
        this.message = message;
        this.requestId = requestId;
        this.folder = folder;
        this.path = path;
        this.name = name;
        this.suppressFeed = suppressFeed;
        this.callback = callback;
        this.resultRef = resultRef;
    }
}
