package app.page;

/**
 * A presenter that holds its attached view in view, null while none is attached, so that
 * answers arriving after the screen went are dropped.
 *
 * @param <V> the view the presenter drives
 * @param <D> the data the presenter starts from
 */
public abstract class BasePresenter<V, D> implements Presenter<V, D> {

    public V view;

    @Override
    public void initialize(D data) {
    }

    @Override
    public void attachView(V view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        view = null;
    }

    /** Shows the attached view's progress, if a view is attached. */
    protected void showProgress() {
        if (view instanceof BaseView) {
            ((BaseView) view).showProgress();
        }
    }

    /** Hides the attached view's progress, if a view is attached. */
    protected void hideProgress() {
        if (view instanceof BaseView) {
            ((BaseView) view).hideProgress();
        }
    }

    /** Shows a request's error message in the app's error dialog while a view is attached. */
    protected void showError(String message) {
        android.app.Activity activity = app.interactor.AppContext.getCurrentActivity();
        if (view != null && activity != null) {
            com.belrazo.binder.ui.util.DialogUtils.showError(activity, 0, message);
        }
    }
}
