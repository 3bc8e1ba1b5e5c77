/*
 * Defines a folder list bound to a SignDocument that reports folder additions, updates and
 * deletions to a listener. It loads folders through a ResultCallback and offers release to end its
 * use.
 */
package app.interactor;

import app.model2.Folder;
import app.model2.SignDocument;

import java.util.List;

public interface FeedListView {

    interface FeedListViewListener {

        void onFoldersAdded(List<Folder> folders);

        void onFoldersUpdated(List<Folder> folders);

        void onFoldersDeleted(List<Folder> folders);
    }

    void release();

    void init(SignDocument document, FeedListViewListener event);

    default void init3(SignDocument document, FeedListViewListener event) {
        init(document, event);
    }

    void loadReferences(ResultCallback<List<Folder>> callback);


}
