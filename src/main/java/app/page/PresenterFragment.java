package app.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A BaseFragment that holds its presenter. The subclass creates the presenter, attaches to it and
 * releases it.
 *
 * @param <P> the presenter type
 */
public class PresenterFragment<P> extends BaseFragment {

    public P presenter;

    private View fragmentView;

    /** Runs setupView; the view it sets with setContentView is the fragment's view. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = null;
        setupView(savedInstanceState);
        return fragmentView != null ? fragmentView : super.onCreateView(inflater, container, savedInstanceState);
    }

    /** Builds the fragment's views; a subclass inflates its layout and calls setContentView. */
    protected void setupView(Bundle savedInstanceState) {
    }

    protected void setContentView(View view) {
        fragmentView = view;
    }

    /** A view of the content view, or null before setContentView. */
    protected View findViewById(int id) {
        return fragmentView != null ? fragmentView.findViewById(id) : null;
    }

    protected View findView(int id) {
        return findViewById(id);
    }
}
