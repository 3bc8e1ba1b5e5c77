/*
 * Lets a host register a callback on a controller for each kind of change: binder, file, chat,
 * timestamp, to-do and file item, each through its own setter.
 */
package app.controller;

import app.callback.ValueCallback;
import app.entity.ChatContract;
import app.entity.FileContract;
import app.entity.TodoContract;
import app.model2.FileItem;
import app.model2.UserBinder;
import app.workflow.Callback;

/**
 * A controller that the host hands its listener callbacks to; clearCallbacks drops them all.
 */
public interface ControllerContract {

    void setBinderCallback(Callback<UserBinder> binderCallback);

    void setFileCallback(Callback<FileContract> fileCallback);

    void setChatCallback(Callback<ChatContract> chatCallback);

    void setTimestampCallback(ValueCallback<Long> timestampCallback);

    void setTodoCallback(Callback<TodoContract> todoCallback);

    void setFileItemCallback(Callback<FileItem> callback);

    void clearCallbacks();
}
