package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import factory.TodoFactory;
import app.model2.Board;
import app.model2.InnerBinder;
import app.model2.Todo;
import app.network.SdkClient;
import app.workflow.ServiceLocator;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;
import app.text.StringUtils;

public class BinderTodoListInteractor implements TodoListInteractor {
    /**
     * Id of the active subscription; it is null or empty when none is registered, which is what
     * unsubscribe checks before unregistering.
     */
    private String subscriptionId;
    private Board binderObject;
    private TodoListInteractor.TodoListListener listener;
    private Map<String, Todo> todos = new HashMap<>();
    private SdkClient binderSdk = ServiceLocator.getSdkClient();

    /**
     * Unregisters the current listener and clears the id, so calling it twice, or before any
     * subscribe, does nothing.
     */
    private void unsubscribe() {
        if (!StringUtils.isEmpty(subscriptionId)) {
            binderSdk.unregisterListener(subscriptionId);
            subscriptionId = null;
        }
    }

    /**
     * Applies one incremental change set. Items are grouped by operation into added, updated and
     * deleted lists, and each non-empty list goes to the listener once, after the whole batch, in
     * the order added, updated, deleted. Non-success responses are ignored entirely.
     */
    private void handleTodosUpdate(ApiResponse response) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            List<Todo> addedTodos = null;
            List<Todo> updatedTodos = null;
            List<Todo> deletedTodos = null;
            List<ResponseData> items;
            if (data != null && (items = data.getList("todos")) != null) {
                for (ResponseData item : items) {
                    String todoId = item.getString("id");
                    String todoType = binderSdk.getConfigValue(binderObject.getObjectId(), todoId, "todo_type");
                    String operation = item.getString("operation");
                    if ("ADD".equals(operation)) {
                        Todo todo = todos.get(todoId);
                        if (todo == null) {
                            todo = TodoFactory.create(todoType);
                            todo.setId(todoId);
                            todo.setObjectId(binderObject.getObjectId());
                            todos.put(todoId, todo);
                        }
                        if (addedTodos == null) {
                            addedTodos = new ArrayList<>();
                        }
                        addedTodos.add(todo);
                        continue;
                    }
                    if ("UPDATE".equals(operation)) {
                        Todo todo = todos.get(todoId);
                        if (todo != null) {
                            if (updatedTodos == null) {
                                updatedTodos = new ArrayList<>();
                            }
                            updatedTodos.add(todo);
                        }
                        continue;
                    }
                    if ("DELETE".equals(operation)) {
                        Todo todo = todos.remove(todoId);
                        if (todo != null) {
                            if (deletedTodos == null) {
                                deletedTodos = new ArrayList<>();
                            }
                            deletedTodos.add(todo);
                        }
                    }
                }
            }
            if (listener != null) {
                if (addedTodos != null && !addedTodos.isEmpty()) {
                    listener.onTodosAdded(addedTodos);
                }
                if (updatedTodos != null && !updatedTodos.isEmpty()) {
                    listener.onTodosUpdated(updatedTodos);
                }
                if (deletedTodos != null && !deletedTodos.isEmpty()) {
                    listener.onTodosDeleted(deletedTodos);
                }
            }
        }
    }

    private void handleCreateTodoResponse(ApiResponse response, ResultCallback<Todo> callback) {
        ResponseData data = response.getData();
        Todo todo;
        if (data != null) {
            String todoId = data.getString("todo_id");
            todo = new Todo();
            todo.setId(todoId);
            todo.setObjectId(binderObject.getObjectId());
        } else {
            todo = null;
        }
        if (callback != null) {
            callback.onSuccess(todo);
        }
    }

    private void handleTodosResponse(ApiResponse response, ResultCallback<List<Todo>> callback) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<Todo> result = new ArrayList<>();
            String[] todoIds = response.getStringArray("data");
            if (todoIds != null) {
                for (String todoId : todoIds) {
                    Todo todo = todos.get(todoId);
                    if (todo == null) {
                        todo = TodoFactory.create(binderSdk.getConfigValue(binderObject.getObjectId(), todoId, "todo_type"));
                        todo.setId(todoId);
                        todo.setObjectId(binderObject.getObjectId());
                        todos.put(todoId, todo);
                    }
                    result.add(todo);
                }
            }
            if (callback != null) {
                callback.onSuccess(result);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorMessage());
        }
    }

    @Override
    public void cleanup() {
        unsubscribe();
        listener = null;
    }

    @Override
    public void subscribe(ResultCallback<List<Todo>> callback) {
        // Any earlier subscription is released first, so this instance has at most one listener id
        // registered at a time.
        unsubscribe();
        Request request = new Request("RETRIEVE_LIST");
        // The same random id is used to register the listener and, below, as the request id.
        subscriptionId = UUID.randomUUID().toString();
        binderSdk.registerListener(subscriptionId, new SdkClient.FailureCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                BinderTodoListInteractor.this.handleTodosUpdate(response);
            }

            @Override
            public void onFailure(ApiResponse response, String requestId) {
                BinderTodoListInteractor.this.handleTodosResponse(response, callback);
            }
        });
        request.setRequestId(subscriptionId);
        request.setObjectId(binderObject.getObjectId());
        request.setSubscribe(true);
        request.put("property", "todos");
        Log.i("BinderTodoListInteractor", "subscribe(), req={}", request);
        binderSdk.cancelRequest(request);
    }

    @Override
    @Deprecated
    public void createTodo(String title, String note, List<String> mentionedUserIds, int editableEditorType,
            int completableEditorType, ResultCallback<Todo> callback) {
        // Delegates with handleSyncResult set to true, so the result is taken from the value that
        // sendRequest returns.
        createTodo(title, note, mentionedUserIds, editableEditorType, completableEditorType, true, callback);
    }

    @Override
    public void init(Board binderObject, TodoListInteractor.TodoListListener listener) {
        // An InnerBinder only produces a warning; it is still accepted and stored.
        if (binderObject instanceof InnerBinder) {
            Log.w("BinderTodoListInteractor", "init: inner binder not support offline!");
        }
        this.binderObject = binderObject;
        this.listener = listener;
    }

    @Override
    public void retrieveAllTodoList(ResultCallback<List<Todo>> callback) {
        // A one-shot list request. Unlike subscribe it registers no listener, so only the callback
        // below sees the result, but it still fills the shared cache.
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        request.put("property", "todos");
        Log.i("BinderTodoListInteractor", "retrieveAllTodoList(), req={}", request);
        binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                BinderTodoListInteractor.this.handleTodosResponse(response, callback);
            }
        });
    }

    @Override
    public void createTodo(String title, String note, List<String> mentionedUserIds, int editableEditorType,
            int completableEditorType, boolean handleSyncResult, ResultCallback<Todo> callback) {
        // A null or empty title fails fast, before any request is built.
        if (TextUtils.isEmpty(title)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }
        Request request = new Request("CREATE_TODO");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        request.put("name", title);
        // Optional fields are added only when present, so the request never carries an empty note
        // or an empty mention list.
        if (!TextUtils.isEmpty(note)) {
            request.put("note", note);
        }
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            request.put("mentioned_user_ids", mentionedUserIds);
        }
        // -1 leaves the editor type unset
        if (editableEditorType != -1) {
            request.put("editable_editor_type", editableEditorType);
        }
        if (completableEditorType != -1) {
            request.put("completable_editor_type", completableEditorType);
        }
        Log.i("BinderTodoListInteractor", "createTodo(), req={}", request);
        ApiResponse result = binderSdk.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (!handleSyncResult) {
                        BinderTodoListInteractor.this.handleCreateTodoResponse(response, callback);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
        // With handleSyncResult the result is taken from the response returned right away
        if (result.isFinished() && handleSyncResult) {
            handleCreateTodoResponse(result, callback);
        }
    }
}
