/*
 * Keeps the arguments of one web note upload in final public fields, filled once by the
 * constructor and read back by whoever resumes the upload. It has no logic of its own, and each
 * value, null included, is stored exactly as passed.
 */
package app.interactor;

import app.base.PendingCall;
import app.conversation.Conversation;
import app.model2.FolderItem;

/**
 * Arguments of a web note upload that a MessageInterceptor took over, stored as given so the work can be resumed.
 */
public final class WebNoteTask implements PendingCall {
    public final FileImportInteractorImpl owner;
    public final Conversation message;
    public final FolderItem folder;
    public final String path;
    public final String name;
    public final int width;
    public final int height;
    public final String background;
    public final boolean suppressFeed;
    public final int editorType;
    public final ResultCallback callback;

    /**
     * Parameters follow the field order. width and height are both int, and path, name and
     * background are all String, so swapping two of them still compiles.
     */
    public WebNoteTask(FileImportInteractorImpl owner,
            Conversation message,
            FolderItem folder,
            String path,
            String name,
            int width,
            int height,
            String background,
            boolean suppressFeed,
            int editorType,
            ResultCallback callback) {
        this.owner = owner;
        this.message = message;
        this.folder = folder;
        this.path = path;
        this.name = name;
        this.width = width;
        this.height = height;
        this.background = background;
        this.suppressFeed = suppressFeed;
        this.editorType = editorType;
        this.callback = callback;
    }
}
