package app.view;

import app.page.Presenter;

/**
 * Presenter over a BinderListView that can also show loading and error states.
 */
public interface ContentView extends Presenter<BinderListView, Void> {
    void showLoading(boolean visible);

    void showError(String message);
}
