/*
 * View for a paged item list: a loading state, a snackbar, items with a more-data flag, and a
 * total count.
 */
package app.binder.files;

import java.util.List;

import app.interactor.SearchInteractor;
import app.page.BaseView;

public interface ItemListView extends BaseView {

    void showLoading();

    void showSnackbar();

    void showEntities(List<SearchInteractor.SearchItem> entities, boolean hasMore);

    void showTotalCount(int count);
}
