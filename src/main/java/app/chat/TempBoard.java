package app.chat;

import app.model2.TaskEntity;

/**
 * A temporary board that holds a to-do while a flow step is edited, with the token that opens it.
 */
public class TempBoard {
    private final String tmpBoardId;
    private final String tmpBoardViewToken;
    private final TaskEntity todo;

    public TempBoard(String tmpBoardId, String tmpBoardViewToken, TaskEntity todo) {
        this.tmpBoardId = tmpBoardId;
        this.tmpBoardViewToken = tmpBoardViewToken;
        this.todo = todo;
    }

    public String getTmpBoardId() {
        return tmpBoardId;
    }

    public String getTmpBoardViewToken() {
        return tmpBoardViewToken;
    }

    public TaskEntity getTodo() {
        return todo;
    }
}
