package app.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A BaseFragment whose view is built in initView: the subclass sets its layout with
 * setContentLayout and looks up its views with findView.
 */
public abstract class BaseListFragment extends BaseFragment {

    private LayoutInflater inflater;
    private ViewGroup container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        rootView = null;
        initView(savedInstanceState);
        return rootView;
    }

    /** Builds the fragment's views; it calls setContentLayout first. */
    protected abstract void initView(Bundle savedInstanceState);

    /** Inflates the layout as the fragment's view. */
    protected void setContentLayout(int layoutId) {
        rootView = inflater.inflate(layoutId, container, false);
    }

    /** A view of the layout, or null before setContentLayout. */
    protected View findView(int id) {
        return rootView != null ? rootView.findViewById(id) : null;
    }
}
