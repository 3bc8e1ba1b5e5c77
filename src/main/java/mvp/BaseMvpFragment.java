package mvp;

import android.view.View;

import app.page.BaseFragment2;

/**
 * A fragment that holds its presenter (BaseFragment2) and keeps the view it inflates in rootView.
 *
 * @param <P> the presenter type
 */
public class BaseMvpFragment<P> extends BaseFragment2<P> {

    protected View rootView;
}
