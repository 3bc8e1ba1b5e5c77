/*
 * Extends Presenter, typed with ItemView and CountListener, adding click and long-click handling
 * for list items.
 */
package app.ui;

import app.page.Presenter;

public interface ItemPresenter extends Presenter<ItemView, CountListener> {

    void onItemClick(ListItem item);

    boolean onItemLongClick(ListItem item);

}
