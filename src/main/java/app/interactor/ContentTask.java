/*
 * Immutable holder for the arguments of one content task, exposed as public final fields to
 * whatever runs the Task. result keeps the AtomicReference the creator passed in, so a value set
 * through it is seen by both sides.
 */
package app.interactor;

import java.util.concurrent.atomic.AtomicReference;

import app.model2.FolderItem;

import tasks.Task;

import app.conversation.Conversation;

public final class ContentTask implements Task {
    public final long endTime;
    public final boolean enabled;
    public final String boardId;
    public final Conversation session;
    public final FolderItem member;
    public final TaskOptions.ContentOptions options;
    public final AtomicReference result;
    public final String category;
    public final String keyword;
    public final String name;
    public final ResultCallback callback;
    public final long startTime;
    public final String token;

    /**
     * Parameter names don't match their fields: session fills options, type fills session, filter
     * fills boardId, values fills name, count fills token, size fills startTime, data fills
     * keyword, position fills category, startTime fills enabled, limit fills callback, and sort
     * fills result.
     */
    public ContentTask(TaskOptions.ContentOptions session, Conversation type, String filter, FolderItem item, String values, String count, long size, long endTime, String data, String position, boolean startTime, ResultCallback limit, AtomicReference sort) {
        this.options = session;
        this.session = type;
        this.boardId = filter;
        this.member = item;
        this.name = values;
        this.token = count;
        this.startTime = size;
        this.endTime = endTime;
        this.keyword = data;
        this.category = position;
        this.enabled = startTime;
        this.callback = limit;
        this.result = sort;
    }
}
