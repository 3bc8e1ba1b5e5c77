/*
 * Immutable holder for the arguments of one page request task, read through public final fields by
 * the Task runner. extras holds the caller's Map and result holds the caller's AtomicReference by
 * reference, so both stay shared with the code that built the task.
 */
package app.interactor;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.model2.FolderItem;

import tasks.Task;

import app.conversation.Conversation;

public final class PageRequestTask implements Task {
    public final long endTime;
    public final Map extras;
    public final boolean forceRefresh;
    public final String boardId;
    public final Conversation session;
    public final FolderItem member;
    public final TaskOptions.PageOptions options;
    public final AtomicReference result;
    public final String title;
    public final String description;
    public final ResultCallback callback;
    public final long startTime;
    public final String token;

    /**
     * Parameter names are shifted against the fields: session fills options, boardId fills
     * session, member fills boardId, title fills member, description fills title, and text fills
     * description. The remaining parameters match their fields.
     */
    public PageRequestTask(TaskOptions.PageOptions session, Conversation boardId, String member, FolderItem title, String description, String text, long startTime, long endTime, String token, Map extras, boolean forceRefresh, ResultCallback callback, AtomicReference result) {
        this.options = session;
        this.session = boardId;
        this.boardId = member;
        this.member = title;
        this.title = description;
        this.description = text;
        this.startTime = startTime;
        this.endTime = endTime;
        this.token = token;
        this.extras = extras;
        this.forceRefresh = forceRefresh;
        this.callback = callback;
        this.result = result;
    }
}
