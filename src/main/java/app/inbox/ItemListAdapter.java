/*
 * Adapts a list of UserRelation items for a RecyclerView and narrows it with an Android Filter.
 * setItems stores the full list, and applyFilter records the query and the clear-on-empty flag and
 * then runs the filter. performFiltering builds the matching subset off the main thread, and
 * publishResults copies it into the visible list, refreshes the rows and reports the count to the
 * SearchListener. Rows are bound only from the visible list, and a row's action button passes its
 * item back through the listener.
 */
package app.inbox;

import app.interactor.AppContext;

import app.res.R;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import app.media2.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.model2.UserRelation;

public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemViewHolder> {

    interface AdapterHost {
    }

    private SearchFragment.SearchListener listener;
    private AdapterHost host;

    protected Filter itemFilter;
    /**
     * Guards the clearOnEmpty read in performFiltering, which Android runs on a worker thread
     * while applyFilter writes the flag from the caller's thread.
     */
    protected final Object filterLock = new Object();
    /**
     * The text matched by matchesQuery; the filter reads this field rather than the constraint
     * passed to performFiltering.
     */
    private String query;
    private boolean clearOnEmpty;
    private List<UserRelation> allItems = new ArrayList<>();
    /**
     * Filled in place by publishResults, so the list returned by getVisibleItems stays the same
     * object across filter runs.
     */
    private List<UserRelation> visibleItems = new ArrayList<>();

    private void onItemClick(UserRelation user, View v) {
        if (listener != null) {
            listener.onItemSelected(user);
        }
    }


    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_relation, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        UserRelation item = visibleItems.get(position);
        holder.titleView.setText(AppContext.getFormattedString(R.string.item_title_format, item.getDisplayName()));
        holder.subtitleView.setText(AppContext.getFormattedString(R.string.item_date_format, DateTimeUtils.formatRelativeDayShort(item.getTimestamp())));
        holder.actionButton.setOnClickListener(v -> onItemClick(item, v));
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        // The last row gets an extra bottom margin, and other rows get back the margin captured at
        // inflation, since a recycled holder may still carry the larger value.
        if (position == getItemCount() - 1) {
            params.bottomMargin = holder.itemView.getResources().getDimensionPixelSize(R.dimen.list_last_item_bottom_margin);
        } else {
            params.bottomMargin = holder.defaultBottomMargin;
        }
        holder.itemView.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        return visibleItems != null ? visibleItems.size() : 0;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private MaterialButton actionButton;
        private final int defaultBottomMargin;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // Read once at inflation, before any binding changes it, so onBindViewHolder can
            // restore it.
            defaultBottomMargin = ((RecyclerView.LayoutParams) itemView.getLayoutParams()).bottomMargin;
            titleView = itemView.findViewById(R.id.item_title);
            subtitleView = itemView.findViewById(R.id.item_subtitle);
            actionButton = itemView.findViewById(R.id.item_action_button);
        }
    }

    class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<UserRelation> filtered = new ArrayList<>();

            // An empty query shows nothing when clearOnEmpty is set and every item otherwise.
            if (constraint == null || constraint.length() == 0) {
                synchronized (filterLock) {
                    if (clearOnEmpty) {
                        filtered.clear();
                    } else {
                        filtered.clear();
                        filtered.addAll(allItems);
                    }
                }
                results.values = filtered;
                results.count = filtered.size();
            } else {
                filtered.clear();
                for (int i = 0; i < allItems.size(); i++) {
                    UserRelation item = allItems.get(i);
                    if (matchesQuery(item)) {
                        filtered.add(item);
                    }
                }
                results.values = filtered;
                results.count = filtered.size();
            }
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            visibleItems.clear();
            visibleItems.addAll((List<UserRelation>) results.values);
            notifyDataSetChanged();
            // isNoMatches is true only for zero results with a non-empty query; for example "zz"
            // matching nothing reports (0, true), while an empty query with clearOnEmpty reports
            // (0, false).
            if (listener != null) {
                listener.onFilterResult(results.count, results.count == 0 && !TextUtils.isEmpty(query));
            }
        }
    }

    public Filter getFilter() {
        if (itemFilter == null) {
            itemFilter = new ItemFilter();
        }
        return itemFilter;
    }

    public void setListener(SearchFragment.SearchListener listener) {
        this.listener = listener;
    }

    public List<UserRelation> getVisibleItems() {
        return visibleItems;
    }

    /**
     * Filtering runs asynchronously, so the visible list changes only when publishResults later
     * runs.
     */
    public void applyFilter(String text, boolean isClearOnEmpty) {
        query = text;
        clearOnEmpty = isClearOnEmpty;
        Filter filter = getFilter();
        if (filter != null) {
            filter.filter(query);
        }
    }

    public void setHost(AdapterHost host) {
        this.host = host;
    }

    public void setItems(List<UserRelation> items) {
        // Stores the caller's list itself and re-runs the current query with clearOnEmpty off, so
        // an empty query shows the whole list.
        allItems = items;
        applyFilter(query, false);
    }

    protected boolean matchesQuery(UserRelation item) {
        if (TextUtils.isEmpty(query)) {
            return true;
        }
        String name = item.getDisplayName();
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        // Case-insensitive substring test using English lowercasing: query "Ann" matches "Joanna"
        // because "joanna" contains "ann". Items with an empty name never match a non-empty query.
        return name.toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH));
    }
}
