/*
 * Immutable holder for the arguments of one resource task. result is the caller's own
 * AtomicReference, shared with the caller and not created here.
 */
package app.interactor;

import java.util.concurrent.atomic.AtomicReference;

import app.model2.FolderItem;

import tasks.Task;

import app.conversation.Conversation;

public final class ResourceTask implements Task {
    public final boolean enabled;
    public final String boardId;
    public final Conversation session;
    public final FolderItem member;
    public final TaskOptions.ResourceOptions options;
    public final AtomicReference result;
    public final String name;
    public final ResultCallback callback;
    public final String token;

    /**
     * Parameter names differ from the fields: session fills options, type fills session, filter
     * fills boardId, item fills member, values fills name, count fills token, size fills enabled,
     * limit fills callback, and offset fills result.
     */
    public ResourceTask(TaskOptions.ResourceOptions session, Conversation type, String filter, FolderItem item, String values, String count, boolean size, ResultCallback limit, AtomicReference offset) {
        this.options = session;
        this.session = type;
        this.boardId = filter;
        this.member = item;
        this.name = values;
        this.token = count;
        this.enabled = size;
        this.callback = limit;
        this.result = offset;
    }
}
