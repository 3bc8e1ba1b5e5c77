/*
 * Keeps two lists once a filter is set: each change goes first to the full list that target()
 * returns, then is copied into the shown list only if the item passes matchFilter for the current
 * tag, so the shown list need not be filtered again. Until setFilterTag is first called,
 * originalItems is null and items is the only list. Each change ends in changed(), which notifies
 * only after the lock on client is released.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list adapter over a list of items: subclasses make a row's view (newView) and fill it
 * (bindView). Changes to the items notify the list unless setNotifyOnChange(false) was called;
 * notifyDataSetChanged turns notifying back on. The items may be filtered: originalItems then
 * keeps the whole list, and client is the lock both are changed under.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter implements Filterable {

    /**
     * Lock over both items and originalItems; the built-in Filter also takes it when it copies the
     * list on its worker thread.
     */
    protected final Object client = new Object();
    protected final Context context;
    protected List<T> items = new ArrayList<>();
    /**
     * Null until setFilterTag is first called; from then on it holds every item, while items holds
     * only those that pass.
     */
    protected List<T> originalItems;
    protected Filter filter;
    /**
     * Set false by setNotifyOnChange(false) so several changes notify only once; the next
     * notifyDataSetChanged call sets it true again.
     */
    private boolean notifyOnChange = true;
    /**
     * Tag of the last setFilterTag call, used to decide whether a newly added item joins the shown
     * list; while it is null, every added item is shown.
     */
    private String filterTag;

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    protected abstract View newView(Context context, int position, ViewGroup parent, int viewType);

    protected abstract void bindView(View view, Context context, int position);

    /** Whether the row of the item may be clicked; every row may unless a subclass says not. */
    protected boolean isItemEnabled(T item) {
        return true;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        // An out-of-range position gives null instead of throwing; for example, position 3 with
        // three items gives null, and isEnabled then reports that row as disabled.
        if (items == null || position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    public T getItemAt(int position) {
        return getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes when items before it are added or
        // removed.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        T item = getItem(position);
        return item != null && isItemEnabled(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A row is created only when no recycled view is given; bindView runs on every call,
            // so it must set every part of a reused row.
            view = newView(context, position, parent, getItemViewType(position));
        }
        bindView(view, context, position);
        return view;
    }

    /** The items shown, after any filter. */
    public List<T> getItems() {
        return items;
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Any explicit notify turns automatic notifying back on, which ends a batch started with
        // setNotifyOnChange(false).
        notifyOnChange = true;
    }

    private void changed() {
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * While a filter is set, changes go to the full list; otherwise they go to items, which is
     * created here if it is null.
     */
    private List<T> target() {
        if (originalItems != null) {
            return originalItems;
        }
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    public void add(T item) {
        synchronized (client) {
            target().add(item);
            // The item joins the shown list only when a separate filtered list exists and the item
            // passes the current tag; it is appended at the end.
            if (originalItems != null && items != null && items != originalItems && (filterTag == null || matchFilter(item, filterTag))) {
                items.add(item);
            }
        }
        changed();
    }

    public void addAll(Collection<? extends T> collection) {
        if (collection == null) {
            return;
        }
        synchronized (client) {
            target().addAll(collection);
            if (originalItems != null && items != null && items != originalItems) {
                for (T item : collection) {
                    if (filterTag == null || matchFilter(item, filterTag)) {
                        items.add(item);
                    }
                }
            }
        }
        changed();
    }

    public void remove(T item) {
        synchronized (client) {
            target().remove(item);
            if (originalItems != null && items != null) {
                items.remove(item);
            }
        }
        changed();
    }

    public void clear() {
        synchronized (client) {
            if (originalItems != null) {
                originalItems.clear();
            }
            if (items != null) {
                items.clear();
            }
        }
        changed();
    }

    public void addItem(T item) {
        add(item);
    }

    public void insertItem(T item, int index) {
        synchronized (client) {
            target().add(index, item);
            if (originalItems != null && items != null && items != originalItems && (filterTag == null || matchFilter(item, filterTag))) {
                // Counts the shown items that come before index in the full list, which gives the
                // new item's place in the shown list. For example, with full list A,B,C, where B
                // is hidden, inserting X at 2 gives A,B,X,C; only A is counted, so shown is 1 and
                // the shown list A,C becomes A,X,C.
                int shown = 0;
                for (int i = 0; i < index; i++) {
                    if (items.contains(originalItems.get(i))) {
                        shown++;
                    }
                }
                items.add(Math.min(shown, items.size()), item);
            }
        }
        changed();
    }

    public void removeItem(T item) {
        remove(item);
    }

    public void clearItems() {
        clear();
    }

    /** Shows the items as they stand now. */
    public void updateShowingObjects() {
        notifyDataSetChanged();
    }

    public void sortItems(Comparator<? super T> comparator) {
        synchronized (client) {
            // Both lists are sorted with the same comparator, so the shown list keeps the full
            // list's order.
            Collections.sort(target(), comparator);
            if (originalItems != null && items != null && items != originalItems) {
                Collections.sort(items, comparator);
            }
        }
        changed();
    }

    /**
     * Shows only the items that matchFilter passes for the tag; originalItems keeps the whole list.
     */
    public void setFilterTag(String tag) {
        synchronized (client) {
            filterTag = tag;
            // On the first call the current list becomes the full list; later calls filter again
            // from it, so a new tag can bring back items that an earlier tag hid.
            if (originalItems == null) {
                originalItems = items != null ? items : new ArrayList<>();
            }
            List<T> kept = new ArrayList<>();
            for (T item : originalItems) {
                if (matchFilter(item, tag)) {
                    kept.add(item);
                }
            }
            items = kept;
        }
        notifyDataSetChanged();
    }

    /** Whether the item shows under the filter tag; every item does unless a subclass decides. */
    public boolean matchFilter(T item, String filterTag) {
        return true;
    }

    /** Without a filter of the subclass, every item passes. */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    synchronized (client) {
                        // The constraint is never read: the whole full list is copied under the
                        // lock, so publishing shows every item.
                        List<T> all = new ArrayList<>(originalItems != null ? originalItems : items);
                        results.values = all;
                        results.count = all.size();
                    }
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // This replaces the shown list with that copy, while originalItems stays the
                    // full list.
                    items = (List<T>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
