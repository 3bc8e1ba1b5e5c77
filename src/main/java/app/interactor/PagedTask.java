/*
 * Immutable holder for the arguments of one paged task, exposed as public final fields to the Task
 * runner.
 */
package app.interactor;

import app.model2.FolderItem;

import tasks.Task;

import app.conversation.Conversation;

public final class PagedTask implements Task {
    public final int count;
    public final boolean enabled;
    public final Conversation session;
    public final ResultCallback callback;
    public final FolderItem member;
    public final int page;
    public final TaskOptions.PagedOptions options;
    public final int pageSize;
    public final String title;
    public final String sequence;
    public final String name;

    /**
     * Parameter names differ from the fields: session fills options, filter fills session, item
     * fills member, category fills name, limit fills pageSize, size fills sequence, token fills
     * enabled, and values fills count. page, title and callback match their fields.
     */
    public PagedTask(TaskOptions.PagedOptions session, Conversation filter, FolderItem item, String title, String category, int page, int limit, String size, boolean token, int values, ResultCallback callback) {
        this.options = session;
        this.session = filter;
        this.member = item;
        this.title = title;
        this.name = category;
        this.page = page;
        this.pageSize = limit;
        this.sequence = size;
        this.enabled = token;
        this.count = values;
        this.callback = callback;
    }
}
