/*
 * Immutable holder for the arguments of one Uri-based task. It shares the caller's AtomicReference
 * as result.
 */
package app.interactor;

import android.net.Uri;

import java.util.concurrent.atomic.AtomicReference;

import app.model2.FolderItem;

import tasks.Task;

import app.conversation.Conversation;

public final class UriTask implements Task {
    public final boolean enabled;
    public final String boardId;
    public final Conversation session;
    public final FolderItem member;
    public final TaskOptions.UriOptions options;
    public final AtomicReference result;
    public final String name;
    public final ResultCallback callback;
    public final Uri uri;

    /**
     * Parameter names differ from the fields: session fills options, filter fills session, values
     * fills boardId, item fills member, filterVal fills uri, size fills name, limit fills enabled,
     * offset fills callback, and callback fills result.
     */
    public UriTask(TaskOptions.UriOptions session, Conversation filter, String values, FolderItem item, Uri filterVal, String size, boolean limit, ResultCallback offset, AtomicReference callback) {
        this.options = session;
        this.session = filter;
        this.boardId = values;
        this.member = item;
        this.uri = filterVal;
        this.name = size;
        this.enabled = limit;
        this.callback = offset;
        this.result = callback;
    }
}
