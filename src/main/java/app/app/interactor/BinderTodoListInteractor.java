package app.interactor;

import java.util.List;

import model.BinderObject;
import model.BinderTodo;
import app.model2.Todo;

public interface BinderTodoListInteractor {
    void cleanup();

    void subscribe(ApiCallback<List<Todo>> callback);

    /**
     * Same as the overload below with handleSyncResult set to true.
     */
    void createTodo(String title, String note, List<String> mentionedUserIds, int editableEditorType,
            int completableEditorType, ApiCallback<BinderTodo> callback);

    void init(BinderObject binderObject, OnTodoListChangedListener listener);

    void retrieveAllTodoList(ApiCallback<List<Todo>> callback);

    void createTodo(String title, String note, List<String> mentionedUserIds, int editableEditorType,
            int completableEditorType, boolean handleSyncResult, ApiCallback<BinderTodo> callback);

    interface OnTodoListChangedListener {
        void onTodosCreated(List<Todo> todos);

        void onTodosDeleted(List<Todo> todos);

        void onTodosUpdated(List<Todo> todos);
    }
}
