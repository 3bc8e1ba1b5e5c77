package app.chat.ui;

/**
 * The service-request list's presenter (SearchResultPresenter): started once, then shows the open
 * or the closed requests of the selected tab on the attached view.
 */
public interface SearchResultContract {

    void start(Void v);

    void selectTab(String tag);

    void attachView(SearchResultView view);

    void detachView();

    void resume();
}
