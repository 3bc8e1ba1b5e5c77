package app.binder.files;

import app.page.Presenter;

public interface HomeFilesPresenter extends Presenter<HomeFilesView, Void> {
    /**
     * Called with true on the page's first visit and false afterwards.
     */
    void setFragmentVisible(boolean visible);

    /** Starts the presenter with its data, as initialize. */
    default void onStart(Void data) {
        initialize(data);
    }
}
