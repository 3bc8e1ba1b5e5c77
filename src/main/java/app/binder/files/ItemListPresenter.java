/*
 * Presenter for a paged item list: load, refresh, load more and select by position.
 */
package app.binder.files;

import app.page.Presenter;

public interface ItemListPresenter extends Presenter<ItemListView, Void> {

    void loadEntities();

    void selectItem(int position);

    void loadMore();

    void refreshEntities();

    int getSelectedIndex();
}
