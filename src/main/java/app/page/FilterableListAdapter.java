/*
 * Filters the adapter's rows against typed text. The Filter's performFiltering runs off the UI
 * thread and publishResults runs on it. Filtering records the text in filterText, then keeps the
 * items of a saved full list that matchesFilter accepts. Publishing swaps the adapter's items for
 * that match list and redraws the rows.
 */
package app.page;

import android.content.Context;
import android.widget.Filter;

import com.belrazo.binder.ui.common.BaseListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter whose filter keeps the items that matchesFilter accepts for the typed text
 * (filterText); filteredItems holds what the last filtering kept, and the list then shows it.
 */
public abstract class FilterableListAdapter<T> extends BaseListAdapter<T> {

    protected CharSequence filterText;
    protected ArrayList<T> filteredItems = new ArrayList<>();

    public FilterableListAdapter(Context context) {
        super(context);
    }

    public void addItems(List<T> list) {
        addAll(list);
    }

    /**
     * The text is not passed in, so an implementation reads filterText, which performFiltering
     * sets just before the first call.
     */
    protected abstract boolean matchesFilter(T item);

    /** The text put into the input when the item is picked. */
    protected CharSequence convertResultToString(Object item) {
        return item == null ? "" : item.toString();
    }

    @Override
    public Filter getFilter() {
        // Built on the first call and reused, so every caller shares one filter.
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<T> matched = new ArrayList<>();
                    synchronized (client) {
                        filterText = constraint;
                        // The first pass copies the current items into originalItems and every
                        // later pass filters that copy, so typing "ab" and then "a" widens the
                        // rows again.
                        if (originalItems == null) {
                            originalItems = new ArrayList<>(items);
                        }
                        for (T item : originalItems) {
                            if (matchesFilter(item)) {
                                matched.add(item);
                            }
                        }
                    }
                    results.values = matched;
                    results.count = matched.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // After this, items is the matched list, so the adapter counts and shows only
                    // the kept rows.
                    filteredItems = (ArrayList<T>) results.values;
                    items = filteredItems;
                    notifyDataSetChanged();
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    return FilterableListAdapter.this.convertResultToString(resultValue);
                }
            };
        }
        return filter;
    }
}
