package app.page;

/**
 * A presenter that holds its attached view in view, null while none is attached, so that
 * answers arriving after the screen went are dropped.
 *
 * @param <V> the view the presenter drives
 * @param <D> the data the presenter starts from
 */
public abstract class BasePresenter<V, D> implements Presenter<V, D> {

    protected V view;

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
}
