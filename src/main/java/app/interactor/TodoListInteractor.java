package app.interactor;

import java.util.List;

import app.model2.Board;
import app.model2.TaskEntity;
import app.model2.Todo;

public interface TodoListInteractor {
    void cleanup();

    void subscribe(ResultCallback<List<Todo>> callback);

    /**
     * Same as the overload below with handleSyncResult set to true.
     */
    void createTodo(String title, String note, List<String> mentionedUserIds, int editableEditorType,
            int completableEditorType, ResultCallback<Todo> callback);

    void init(Board binderObject, TodoListListener listener);

    void retrieveAllTodoList(ResultCallback<List<Todo>> callback);

    void createTodo(String title, String note, List<String> mentionedUserIds, int editableEditorType,
            int completableEditorType, boolean handleSyncResult, ResultCallback<Todo> callback);

    interface TodoListListener {
        void onTodosAdded(List<? extends TaskEntity> todos);

        void onTodosDeleted(List<? extends TaskEntity> todos);

        void onTodosUpdated(List<? extends TaskEntity> todos);
    }
}
