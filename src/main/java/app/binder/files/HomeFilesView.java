/*
 * Display operations a home-files presenter calls on its view: toasts, a snackbar, empty or
 * content state, and the two file lists.
 */
package app.binder.files;

import java.util.List;

import app.interactor.SearchInteractor;
import app.page.BaseView;

public interface HomeFilesView extends BaseView {

    void showError(int errCode, String errMsg);

    void showSnackbar();

    void showEmptyState();

    void showContentState();

    void showLoadFailed();

    void showFiles(List<SearchInteractor.SearchItem> files, int totalCount);

    void showRecentFiles(List<SearchInteractor.SearchItem> files);
}
