/*
 * Holds every argument of one clip upload call in public final fields that are set once in the
 * constructor and never reassigned. Nothing is checked, so null paths or a null callback are kept
 * exactly as passed.
 */
package app.interactor;

import app.base.PendingCall;
import app.conversation.Conversation;
import app.model2.FolderItem;

/**
 * Arguments of a clip upload that a MessageInterceptor took over, stored as given so the work can be resumed.
 */
public final class ClipFileTask implements PendingCall {
    public final FileImportInteractorImpl owner;
    public final Conversation message;
    public final FolderItem folder;
    public final String path;
    public final String name;
    public final long width;
    public final long height;
    public final String backgroundPath;
    public final String thumbnailPath;
    public final long mediaLength;
    public final boolean suppressFeed;
    public final ResultCallback callback;

    /**
     * Parameters are assigned in field order. Width and height are both long, and several
     * neighbouring parameters are Strings, so swapping any of them would still compile.
     */
    public ClipFileTask(FileImportInteractorImpl owner,
            Conversation message,
            FolderItem folder,
            String path,
            String name,
            long width,
            long height,
            String backgroundPath,
            String thumbnailPath,
            long mediaLength,
            boolean suppressFeed,
            ResultCallback callback) {
        this.owner = owner;
        this.message = message;
        this.folder = folder;
        this.path = path;
        this.name = name;
        this.width = width;
        this.height = height;
        this.backgroundPath = backgroundPath;
        this.thumbnailPath = thumbnailPath;
        this.mediaLength = mediaLength;
        this.suppressFeed = suppressFeed;
        this.callback = callback;
    }
}
