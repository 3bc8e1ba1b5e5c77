package app.view;

import app.page.Presenter;

/**
 * Presenter over a BinderListView that loads more of its list and searches it.
 */
public interface ContentView extends Presenter<BinderListView, Void> {
    void showLoading(boolean visible);

    void search(String keyword);
}
