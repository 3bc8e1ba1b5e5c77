package app.page;

/**
 * A view driven by a Presenter. The progress methods are the ones every screen shows while a
 * request runs.
 */
public interface BaseView {

    void showProgress();

    void hideProgress();
}
