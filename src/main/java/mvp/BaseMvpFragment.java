package mvp;

import android.view.View;

import app.page.PresenterFragment;

/**
 * A fragment that holds its presenter (PresenterFragment) and keeps the view it inflates in rootView.
 *
 * @param <P> the presenter type
 */
public class BaseMvpFragment<P> extends PresenterFragment<P> {

    protected View rootView;
}
