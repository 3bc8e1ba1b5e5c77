package app.page;

/**
 * Base of the presenters that keep their view in a field: attachView sets it, detachView and
 * cleanup clear it, so callbacks that arrive later check it for null.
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
        this.view = null;
    }

    @Override
    public void cleanup() {
        this.view = null;
    }
}
