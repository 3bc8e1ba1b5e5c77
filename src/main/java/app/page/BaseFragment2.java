package app.page;

/**
 * A BaseFragment that holds its presenter. The subclass creates the presenter, attaches to it and
 * releases it.
 *
 * @param <P> the presenter type
 */
public class BaseFragment2<P> extends BaseFragment {

    protected P presenter;
}
