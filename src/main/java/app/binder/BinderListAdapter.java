/*
 * Adapter for the binder list that shows UserBinder items in two row types and filters them by
 * text. On the first filter run it snapshots the current items into originalItems, and each later
 * run builds its results from that snapshot, so filtering never shrinks the source set.
 * publishResults swaps the shown items for the results and notifies the list and an optional
 * listener. Row creation and binding are left to subclasses, which must override newView and
 * bindView.
 */
package app.binder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model2.UserBinder;
import com.belrazo.binder.ui.common.BaseListAdapter;

import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

public class BinderListAdapter extends BaseListAdapter<UserBinder> {
    private OnFilterResultsListener listener;

    public interface OnFilterResultsListener {
        void onFilterResults();
    }

    private boolean loading = false;

    public BinderListAdapter(Context context) {
        super(context);
    }

    @Override // android.widget.BaseAdapter, android.widget.Adapter
    public int getViewTypeCount() {
        // Two types cover the values getItemViewType returns, 0 and 1; Android requires every
        // returned type to be below this count for view recycling.
        return 2;
    }

    @Override // android.widget.BaseAdapter, android.widget.Adapter
    public int getItemViewType(int position) {
        // Conversations get type 1; a null item, or any other binder, gets type 0, so a missing
        // item still maps to a valid type.
        UserBinder userBinder = (UserBinder) super.getItem(position);
        if (userBinder == null) {
            return 0;
        }
        return userBinder.isConversation() ? 1 : 0;
    }

    @Override
    protected boolean isItemEnabled(UserBinder userBinder) {
        return true;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int itemType) {
        // Throws so that a subclass must provide row creation; SelectBinderFragment's anonymous
        // subclass overrides both this and bindView.
        throw new AbstractMethodError();
    }

    @Override
    protected void bindView(View convertView, Context context, int position) {
        throw new AbstractMethodError();
    }

    @Override // android.widget.Filterable
    public Filter getFilter() {
        // The filter is created once and reused for every later call.
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }

    public void setListener(OnFilterResultsListener listener) {
        this.listener = listener;
    }

    public void setLoading(boolean showing) {
        this.loading = showing;
    }

    public int positionOf(UserBinder userBinder) {
        // Searches the shown, possibly filtered, list, so the result is -1 when the binder is
        // filtered out or absent.
        return items.indexOf(userBinder);
    }

    private class ItemFilter extends Filter {
        private ItemFilter() {
        }

        @Override // android.widget.Filter
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults filterResults = new Filter.FilterResults();
            // performFiltering runs on a worker thread, so reads of items and originalItems hold
            // the client lock; the snapshot is taken only once, before the first filter.
            if (BinderListAdapter.this.originalItems == null) {
                synchronized (BinderListAdapter.this.client) {
                    BinderListAdapter.this.originalItems = new ArrayList(BinderListAdapter.this.items);
                }
            }
            // A null or empty constraint fills the results with every item. Any other text keeps
            // the items that matchFilter passes for it.
            if (constraint == null || constraint.length() == 0) {
                ArrayList arrayList = null;
                synchronized (BinderListAdapter.this.client) {
                    arrayList = new ArrayList(BinderListAdapter.this.originalItems);
                }
                filterResults.values = arrayList;
                filterResults.count = arrayList.size();
            } else {
                ArrayList arrayList = new ArrayList();
                synchronized (BinderListAdapter.this.client) {
                    for (UserBinder userBinder : BinderListAdapter.this.originalItems) {
                        if (BinderListAdapter.this.matchFilter(userBinder, constraint.toString())) {
                            arrayList.add(userBinder);
                        }
                    }
                }
                filterResults.values = arrayList;
                filterResults.count = arrayList.size();
            }
            return filterResults;
        }

        @Override // android.widget.Filter
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Runs on the UI thread. The results list replaces items even when it is empty; only a
            // non-empty result calls the listener, while an empty one invalidates the list
            // instead.
            BinderListAdapter.this.items = (List) results.values;
            if (results.count > 0) {
                BinderListAdapter.this.notifyDataSetChanged();
                if (BinderListAdapter.this.listener != null) {
                    BinderListAdapter.this.listener.onFilterResults();
                    return;
                }
                return;
            }
            BinderListAdapter.this.notifyDataSetInvalidated();
        }
    }

    public static class ViewHolder {
        public MXCoverView coverView;
        public ImageView folderIcon;
        public ImageView selectIcon;
        public TextView titleView;
    }
}
