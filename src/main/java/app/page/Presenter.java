package app.page;

/**
 * A screen's presenter. The screen hands in its start data with initialize, attaches itself as the
 * view, detaches when its views go and calls cleanup when it is destroyed.
 *
 * @param <V> the view the presenter drives
 * @param <D> the data the presenter starts from
 */
public interface Presenter<V, D> {

    /** Presenters that need no start data keep this no-op. */
    default void initialize(D data) {
    }

    void attachView(V view);

    /** Told when the screen starts; presenters with nothing to do then keep this no-op. */
    default void onStart() {
    }

    void detachView();

    void cleanup();
}
