/*
 * Bundles every argument of one file request into public final fields behind the PendingCall type:
 * the owning FileImportInteractorImpl, conversation, file id and FolderItem, local path, url,
 * privacy flag, callback and a shared result reference. The constructor only assigns its arguments
 * and checks none of them, so null values are stored as given.
 */
package app.interactor;

import java.util.concurrent.atomic.AtomicReference;

import app.model2.FolderItem;
import app.base.PendingCall;
import app.conversation.Conversation;

/**
 * Holds the arguments of a file request.
 */
public final class ContentDownloadTask implements PendingCall {

    public final FileImportInteractorImpl owner;
    public final Conversation context;
    public final String fileId;
    public final FolderItem file;
    public final String path;
    public final String url;
    public final boolean privateFile;
    public final ResultCallback callback;
    public final AtomicReference resultRef;

    /**
     * Standard constructor.
     */
    public ContentDownloadTask(final FileImportInteractorImpl owner,
                        final Conversation context, final String fileId,
                        final FolderItem file, final String path,
                        final String url, final boolean privateFile,
                        final ResultCallback callback, final AtomicReference resultRef) {
        this.owner = owner;
        this.context = context;
        this.fileId = fileId;
        this.file = file;
        this.path = path;
        this.url = url;
        this.privateFile = privateFile;
        this.callback = callback;
        this.resultRef = resultRef;
    }

}
