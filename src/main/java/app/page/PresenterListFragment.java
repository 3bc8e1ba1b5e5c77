package app.page;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A presenter fragment that shows a list: the subclass inflates rootView, which holds a ListView
 * with the id android.R.id.list, and binds its adapter; the adapter is set on the list once the
 * view exists.
 *
 * @param <P> the presenter type
 */
public class PresenterListFragment<P> extends PresenterFragment<P> {

    protected View rootView;

    private ListAdapter adapter;

    /** The list in rootView, or null before the view is created. */
    public ListView listView() {
        return rootView == null ? null : (ListView) rootView.findViewById(android.R.id.list);
    }

    public void bindAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        ListView list = listView();
        if (list != null) {
            list.setAdapter(adapter);
        }
    }

    public ListAdapter listAdapter() {
        return adapter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView list = listView();
        if (list != null && adapter != null) {
            list.setAdapter(adapter);
        }
        if (list != null) {
            list.setOnItemClickListener((parent, v, position, id) -> onItemClicked(list, v, position, id));
        }
    }

    /** A row of the list was tapped. */
    public void onItemClicked(ListView listView, View v, int position, long id) {
    }
}
