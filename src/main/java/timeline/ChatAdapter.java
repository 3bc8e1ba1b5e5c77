/*
 * Shows a single row that holds a search field and a filter control. The SearchView from the last
 * bind is kept so that getQuery, clearQuery and clearSearchFocus can act on it; before any bind
 * they return an empty query or do nothing.
 */
package timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import app.res.R;
import app.timeline.TimelineSearchViewHolder;

/**
 * The timeline's top row: the search field, and the filter button that shows how many filter
 * options are on (the plain filter icon when none is).
 */
public class ChatAdapter extends RecyclerView.Adapter<TimelineSearchViewHolder> {

    private final Context context;
    private final SearchView.OnQueryTextListener queryListener;
    private final View.OnClickListener filterClickListener;
    private SearchView searchView;
    private int filterCount;

    public ChatAdapter(Context context, SearchView.OnQueryTextListener queryListener, View.OnClickListener filterClickListener) {
        this.context = context;
        this.queryListener = queryListener;
        this.filterClickListener = filterClickListener;
    }

    /**
     * Only stores the count; the row shows it on its next bind, since nothing here asks for a
     * rebind.
     */
    public void setFilterCount(int count) {
        filterCount = count;
    }

    /** The search text, empty before the row is shown. */
    public String getQuery() {
        return searchView == null ? "" : searchView.getQuery().toString();
    }

    public void clearQuery() {
        if (searchView != null) {
            searchView.setQuery("", false);
        }
    }

    public void clearSearchFocus() {
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    @NonNull
    @Override
    public TimelineSearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TimelineSearchViewHolder(LayoutInflater.from(context).inflate(R.layout.timeline_search_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TimelineSearchViewHolder holder, int position) {
        // Kept so the query methods reach the field that is now on screen; a later bind replaces
        // it.
        searchView = holder.getSearchView();
        searchView.setOnQueryTextListener(queryListener);
        holder.getFilterIcon().setOnClickListener(filterClickListener);
        holder.getFilterButton().setOnClickListener(filterClickListener);
        // A count above zero swaps the plain icon for the button with the number: 3 hides the icon
        // and shows a button reading 3, while 0 shows only the icon.
        holder.getFilterIcon().setVisibility(filterCount > 0 ? View.GONE : View.VISIBLE);
        holder.getFilterButton().setVisibility(filterCount > 0 ? View.VISIBLE : View.GONE);
        holder.getFilterButton().setText(String.valueOf(filterCount));
    }

    @Override
    public int getItemCount() {
        // There is always exactly one row, the search row.
        return 1;
    }
}
