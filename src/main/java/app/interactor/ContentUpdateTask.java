/*
 * Bundles every argument of a file request over a time range into public final fields behind the
 * PendingCall type: the owning FileImportInteractorImpl, conversation, file id and FolderItem,
 * local path, url, start and end times, name, description, privacy flag, callback and a shared
 * result reference. The constructor only assigns each argument and validates none of them.
 */
package app.interactor;

import java.util.concurrent.atomic.AtomicReference;

import app.model2.FolderItem;
import app.base.PendingCall;
import app.conversation.Conversation;

/**
 * Holds the arguments of a file request with a time range.
 */
public final class ContentUpdateTask implements PendingCall {

    public final FileImportInteractorImpl owner;
    public final Conversation context;
    public final String fileId;
    public final FolderItem file;
    public final String path;
    public final String url;
    /**
     * Neither time is checked against the other, so a startTime later than endTime is stored as
     * given.
     */
    public final long startTime;
    public final long endTime;
    public final String name;
    public final String description;
    public final boolean privateFile;
    /**
     * Callback and resultRef are raw types, so the compiler does not check the type of result they
     * carry.
     */
    public final ResultCallback callback;
    public final AtomicReference resultRef;

    /**
     * Standard constructor.
     */
    public ContentUpdateTask(final FileImportInteractorImpl owner,
                      final Conversation context, final String fileId,
                      final FolderItem file, final String path,
                      final String url,
                      final long startTime, final long endTime,
                      final String name, final String description,
                      final boolean privateFile,
                      final ResultCallback callback, final AtomicReference resultRef) {
        this.owner = owner;
        this.context = context;
        this.fileId = fileId;
        this.file = file;
        this.path = path;
        this.url = url;
        this.startTime = startTime;
        this.endTime = endTime;
        this.name = name;
        this.description = description;
        this.privateFile = privateFile;
        this.callback = callback;
        this.resultRef = resultRef;
    }
}
