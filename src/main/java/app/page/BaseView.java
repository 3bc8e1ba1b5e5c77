package app.page;

/**
 * A view driven by a Presenter. The progress methods are the ones every screen shows while a
 * request runs.
 */
public interface BaseView {

    void showProgress();

    void hideProgress();

    /** Shows a request's error message in the app's error dialog, over the activity in front. */
    default void showErrorMessage(String message) {
        android.app.Activity activity = app.interactor.AppContext.getCurrentActivity();
        if (activity != null) {
            com.belrazo.binder.ui.util.DialogUtils.showError(activity, 0, message);
        }
    }
}
