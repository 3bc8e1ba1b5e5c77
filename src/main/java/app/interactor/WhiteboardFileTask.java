/*
 * Keeps the arguments of one whiteboard creation in final public fields, set once by the
 * constructor and read back when the creation is resumed. It has no logic, and values are stored
 * as passed.
 */
package app.interactor;

import app.base.PendingCall;
import app.conversation.Conversation;
import app.model2.FolderItem;

/**
 * Arguments of a whiteboard creation that a MessageInterceptor took over, stored as given so the work can be resumed.
 */
public final class WhiteboardFileTask implements PendingCall {
    public final FileImportInteractorImpl owner;
    public final Conversation message;
    public final FolderItem folder;
    public final int width;
    public final int height;
    public final String name;
    public final boolean suppressFeed;
    public final ResultCallback callback;

    /**
     * Here name comes after width and height, unlike in WebNoteTask where it comes before them.
     * Callers moving between the two must watch the order.
     */
    public WhiteboardFileTask(FileImportInteractorImpl owner,
            Conversation message,
            FolderItem folder,
            int width,
            int height,
            String name,
            boolean suppressFeed,
            ResultCallback callback) {
        this.owner = owner;
        this.message = message;
        this.folder = folder;
        this.width = width;
        this.height = height;
        this.name = name;
        this.suppressFeed = suppressFeed;
        this.callback = callback;
    }
}
