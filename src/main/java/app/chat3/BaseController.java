/*
 * Holds the six listeners that a host hands to a controller through the controller contract's
 * setters, so that subclasses can read them back and invoke them. Each field stays null until its
 * setter runs, and clearCallbacks sets every one back to null, so callers of the getters must
 * allow for null.
 */
package app.chat3;

import app.model2.FileItem;
import app.model2.UserBinder;

import app.controller.ControllerContract;

import app.entity.ChatContract;
import app.entity.FileContract;
import app.entity.TodoContract;

import app.workflow.Callback;
import app.callback.ValueCallback;

public abstract class BaseController implements ControllerContract {

    /**
     * These are plain references with no locking, and the last setter call wins.
     */
    private Callback<UserBinder> binderCallback;
    private Callback<FileContract> fileCallback;
    private Callback<ChatContract> chatCallback;
    private ValueCallback<Long> timestampCallback;
    private Callback<TodoContract> todoCallback;
    private Callback<FileItem> itemCallback;

    @Override
    public void setBinderCallback(Callback<UserBinder> binderCallback) {
        this.binderCallback = binderCallback;
    }

    @Override
    public void setFileCallback(Callback<FileContract> fileCallback) {
        this.fileCallback = fileCallback;
    }

    @Override
    public void setChatCallback(Callback<ChatContract> chatCallback) {
        this.chatCallback = chatCallback;
    }

    @Override
    public void setTimestampCallback(ValueCallback<Long> timestampCallback) {
        this.timestampCallback = timestampCallback;
    }

    @Override
    public void setTodoCallback(Callback<TodoContract> todoCallback) {
        this.todoCallback = todoCallback;
    }

    @Override
    public void setFileItemCallback(Callback<FileItem> callback) {
        this.itemCallback = callback;
    }

    public Callback<UserBinder> getBinderCallback() {
        return binderCallback;
    }

    public Callback<FileContract> getFileCallback() {
        return fileCallback;
    }

    public Callback<FileItem> getFileItemCallback() {
        return itemCallback;
    }

    public Callback<TodoContract> getTodoCallback() {
        return todoCallback;
    }

    /**
     * Goes through the setters rather than the fields, so a subclass that overrides a setter also
     * sees the null; a subclass that adds its own listeners overrides this and calls super first,
     * as GlobalSearchController does.
     */
    @Override
    public void clearCallbacks() {
        setFileCallback(null);
        setChatCallback(null);
        setTimestampCallback(null);
        setTodoCallback(null);
        setBinderCallback(null);
        setFileItemCallback(null);
    }
}
