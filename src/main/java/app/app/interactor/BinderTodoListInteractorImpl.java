package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import core.SdkProvider;
import factory.TodoFactory;
import model.BinderObject;
import model.BinderTodo;
import model.InnerBinder;
import app.model2.Todo;
import protocol.Request;
import protocol.Response;
import protocol.ResponseData;
import sdk.BinderSdk;
import app.text.StringUtils;

public class BinderTodoListInteractorImpl implements BinderTodoListInteractor {
    private String subscriptionId;
    private BinderObject binderObject;
    private BinderTodoListInteractor.OnTodoListChangedListener listener;
    private Map<String, Todo> todos = new HashMap<>();
    private BinderSdk binderSdk = SdkProvider.getBinderSdk();

    private void unsubscribe() {
        if (!StringUtils.isEmpty(subscriptionId)) {
            binderSdk.unsubscribe(subscriptionId);
            subscriptionId = null;
        }
    }

    private void handleTodosUpdate(Response response) {
        if (response.getStatus() == Response.Status.SUCCESS) {
            ResponseData data = response.getData();
            List<Todo> addedTodos = null;
            List<Todo> updatedTodos = null;
            List<Todo> deletedTodos = null;
            List<ResponseData> items;
            if (data != null && (items = data.getList("todos")) != null) {
                for (ResponseData item : items) {
                    String todoId = item.getString("id");
                    // The type is looked up for every item, although only a new ADD uses it.
                    String todoType = binderSdk.getProperty(binderObject.getObjectId(), todoId, "todo_type");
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
            // Listeners are notified in the order created, updated, deleted, and only for
            // non-empty batches.
            if (listener != null) {
                if (addedTodos != null && !addedTodos.isEmpty()) {
                    listener.onTodosCreated(addedTodos);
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

    private void handleCreateTodoResponse(Response response, ApiCallback<BinderTodo> callback) {
        ResponseData data = response.getData();
        BinderTodo todo;
        if (data != null) {
            String todoId = data.getString("todo_id");
            todo = new BinderTodo();
            todo.setId(todoId);
            todo.setObjectId(binderObject.getObjectId());
        } else {
            todo = null;
        }
        if (callback != null) {
            callback.onCompleted(todo);
        }
    }

    private void handleTodosResponse(Response response, ApiCallback<List<Todo>> callback) {
        if (response.getStatus() == Response.Status.SUCCESS) {
            List<Todo> result = new ArrayList<>();
            String[] todoIds = response.getStringArray("data");
            if (todoIds != null) {
                for (String todoId : todoIds) {
                    Todo todo = todos.get(todoId);
                    if (todo == null) {
                        todo = TodoFactory.create(binderSdk.getProperty(binderObject.getObjectId(), todoId, "todo_type"));
                        todo.setId(todoId);
                        todo.setObjectId(binderObject.getObjectId());
                        todos.put(todoId, todo);
                    }
                    result.add(todo);
                }
            }
            if (callback != null) {
                callback.onCompleted(result);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    @Override
    public void cleanup() {
        unsubscribe();
        // The listener is dropped too, so no further updates reach it.
        listener = null;
    }

    @Override
    public void subscribe(ApiCallback<List<Todo>> callback) {
        unsubscribe();
        Request request = new Request("RETRIEVE_LIST");
        subscriptionId = UUID.randomUUID().toString();
        binderSdk.subscribe(subscriptionId, new BinderSdk.SubscriptionListener() {
            @Override
            public void onUpdate(Response response, String requestId) {
                BinderTodoListInteractorImpl.this.handleTodosUpdate(response);
            }

            @Override
            public void onResponse(Response response, String requestId) {
                BinderTodoListInteractorImpl.this.handleTodosResponse(response, callback);
            }
        });
        // The subscription id doubles as the request id, which ties the response and pushes to the
        // listener above.
        request.setRequestId(subscriptionId);
        request.setObjectId(binderObject.getObjectId());
        request.setSubscribe(true);
        request.put("property", "todos");
        Log.i("BinderTodoListInteractor", "subscribe(), req={}", request);
        binderSdk.send(request);
    }

    @Override
    @Deprecated
    public void createTodo(String title, String note, List<String> mentionedUserIds, int editableEditorType,
            int completableEditorType, ApiCallback<BinderTodo> callback) {
        createTodo(title, note, mentionedUserIds, editableEditorType, completableEditorType, true, callback);
    }

    @Override
    public void init(BinderObject binderObject, BinderTodoListInteractor.OnTodoListChangedListener listener) {
        // An InnerBinder is only logged as a warning and is still accepted.
        if (binderObject instanceof InnerBinder) {
            Log.w("BinderTodoListInteractor", "init: inner binder not support offline!");
        }
        this.binderObject = binderObject;
        this.listener = listener;
    }

    @Override
    public void retrieveAllTodoList(ApiCallback<List<Todo>> callback) {
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        request.put("property", "todos");
        Log.i("BinderTodoListInteractor", "retrieveAllTodoList(), req={}", request);
        binderSdk.execute(request, new BinderSdk.ResponseHandler() {
            @Override
            public void onResponse(Response response, String requestId) {
                BinderTodoListInteractorImpl.this.handleTodosResponse(response, callback);
            }
        });
    }

    @Override
    public void createTodo(String title, String note, List<String> mentionedUserIds, int editableEditorType,
            int completableEditorType, boolean handleSyncResult, ApiCallback<BinderTodo> callback) {
        // An empty title throws before any request is built.
        if (TextUtils.isEmpty(title)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }
        Request request = new Request("CREATE_TODO");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        request.put("name", title);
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
        // Errors always arrive through this handler. On success it reports only when
        // handleSyncResult is false; otherwise the returned response is used below.
        Response result = binderSdk.execute(request, new BinderSdk.ResponseHandler() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (response.getStatus() == Response.Status.SUCCESS) {
                    if (!handleSyncResult) {
                        BinderTodoListInteractorImpl.this.handleCreateTodoResponse(response, callback);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
        // With handleSyncResult the result is taken from the response returned right away
        if (result.isCompleted() && handleSyncResult) {
            handleCreateTodoResponse(result, callback);
        }
    }
}
