package app.interactor;

import java.util.List;

import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Entity;
import app.model2.FolderItem;
import app.model2.SignDocument;
import app.model2.Todo;

/**
 * Page and folder loading for one board session. Call init before anything else; release stops the
 * current load.
 */
public interface PageViewInteractor {

    void release();

    void init(Board session, BoardInteractor.BoardListener listener);

    @Deprecated
    void createTodo(String title, List<String> mentionedUserIds, ResultCallback<Todo> callback);

    void setLocalMode(boolean enabled, ResultCallback<Void> callback);

    void subscribePages(SignDocument file, ResultCallback<List<BinderPage>> callback);

    void loadPage(FolderItem folderItem, ResultCallback<List<Entity>> callback);
}
