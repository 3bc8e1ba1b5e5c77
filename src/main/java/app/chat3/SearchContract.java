package app.chat3;

import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.function.BiConsumer;

import app.callback.ValueCallback;
import app.controller.ControllerContract;
import app.entity.ChatContract;
import app.entity.FileContract;
import app.entity.TodoContract;
import app.model2.FileItem;
import app.model2.UserBinder;
import app.workflow.Callback;

/**
 * The global search's controller, as its screen (OpenGlobalSearch.GlobalSearchActivity) names it:
 * it creates the search page and holds the listeners that the page's picks are told to. Each
 * listener form hands on to the ControllerContract callback of the same event.
 */
public interface SearchContract extends ControllerContract {

    Fragment createGlobalSearchFragment();

    default Fragment createFragment() {
        return createGlobalSearchFragment();
    }

    default void cleanup() {
        clearCallbacks();
    }

    default void setOnIdSelectedListener(ValueCallback<Long> listener) {
        setTimestampCallback(listener);
    }

    default void setOnObjectSelectedListener(BiConsumer<View, TodoContract> listener) {
        setTodoCallback(callback(listener));
    }

    default void setOnFeedSelectedListener(BiConsumer<View, UserBinder> listener) {
        setBinderCallback(callback(listener));
    }

    default void setOnChatSelectedListener(BiConsumer<View, ChatContract> listener) {
        setChatCallback(callback(listener));
    }

    default void setOnFeedItemSelectedListener(BiConsumer<View, FileContract> listener) {
        setFileCallback(callback(listener));
    }

    default void setOnTargetSelectedListener(BiConsumer<View, FileItem> listener) {
        setFileItemCallback(callback(listener));
    }

    static <T> Callback<T> callback(BiConsumer<View, T> listener) {
        return listener == null ? null : new Callback<T>() {
            @Override
            public void onEvent(View view, T result) {
                listener.accept(view, result);
            }
        };
    }
}
