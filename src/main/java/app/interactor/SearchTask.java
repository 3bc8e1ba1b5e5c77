package app.interactor;

import java.util.List;

import app.model2.Note;

import app.workflow.Callback;

import app.chat.ChatSettings;

import app.conversation.Conversation;

public final class SearchTask implements Callback {
    public final ResultCallback callback;
    public final List ids;
    public final Note board;
    public final String boardId;
    public final String query;
    public final Conversation session;
    public final ChatSettings options;
    public final TodoProfileInteractor provider;

    /**
     * Parameter names differ from the fields: sortField fills provider, values fills board, sort
     * fills query, keyword fills boardId, filterVal fills ids, type fills session, session fills
     * options, and name fills callback.
     */
    public SearchTask(TodoProfileInteractor sortField, Note values, String sort, String keyword, List filterVal, Conversation type, ChatSettings session, ResultCallback name) {
        this.provider = sortField;
        this.board = values;
        this.query = sort;
        this.boardId = keyword;
        this.ids = filterVal;
        this.session = type;
        this.options = session;
        this.callback = name;
    }
}
