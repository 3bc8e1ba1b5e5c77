package page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.page.Presenter;

/**
 * An app fragment that holds its presenter and builds its view in onInitView: the subclass sets
 * its layout with setContentLayout, looks up its views with findView, and is told through
 * onPageVisible each time the page shows. The presenter is detached with the view and cleaned
 * up with the fragment.
 *
 * @param <P> the presenter type
 */
public class BaseFragment<P extends Presenter<?, ?>> extends app.page.BaseFragment {

    protected P mPresenter;

    private LayoutInflater inflater;
    private ViewGroup container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        rootView = null;
        onInitView(savedInstanceState);
        return rootView;
    }

    /** Builds the fragment's views; it calls setContentLayout first. */
    protected void onInitView(Bundle savedInstanceState) {
    }

    /** Inflates the layout as the fragment's view. */
    protected void setContentLayout(int layoutId) {
        rootView = inflater.inflate(layoutId, container, false);
    }

    /** A view of the layout, or null before setContentLayout. */
    protected View findView(int id) {
        return rootView != null ? rootView.findViewById(id) : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            onPageVisible();
        }
    }

    /** The page is showing. */
    protected void onPageVisible() {
    }

    @Override
    public void onDestroyView() {
        if (mPresenter != null) {
            mPresenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.cleanup();
        }
    }
}
