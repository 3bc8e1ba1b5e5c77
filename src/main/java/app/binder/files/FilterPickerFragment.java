/*
 * Shows a single-choice list of filters, built from an arguments bundle that holds a title
 * resource, an initial index and an array of label resources. Tapping a row selects it, and the
 * clear menu button resets the selection to none. The toolbar's navigation button finishes the
 * host activity as cancelled, and confirm finishes it with RESULT_OK and the chosen index. Two
 * indices work together: the fragment keeps the initial one, the adapter keeps the live one, and
 * confirm is enabled only while they differ. selectIndex runs both after the view is built and
 * after the menu is inflated, because the clear button exists only once the menu is.
 */
package app.binder.files;

import app.res.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FilterPickerFragment extends Fragment {

    /** Handle for the clear button in the menu. */
    private Button clearButton;

    /** Handle for the confirm button. */
    private Button confirmButton;

    /**
     * Holds the labels and the live selection; it is created in onCreateView, so isValidIndex and
     * selectIndex need that to have run.
     */
    private FilterAdapter adapter;

    /** The selected item index, -1 means nothing is selected. */
    private int selectedIndex = -1;

    /**
     * Checks against the adapter's item count: with 3 filters, only 0, 1 and 2 pass, and -1 never
     * does.
     */
    private boolean isValidIndex(int idx) {
        return idx >= 0 && idx < adapter.getItemCount();
    }

    /**
     * Returns an arguments Bundle, not a fragment, for the caller to set on the fragment; items
     * are string resource ids used as row labels, and selectedIdx indexes into them.
     */
    public static Bundle newInstance(int titleRes, int selectedIdx, int... items) {
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putInt("selected_index", selectedIdx);
        args.putIntArray("filters", items);
        return args;
    }

    /**
     * Clearing selects -1: no row is checked, clear is disabled, and confirm is enabled unless the
     * initial index was also -1.
     */
    private void onClearClick(View v) {
        selectIndex(-1);
    }

    /**
     * The navigation click ends the host activity with RESULT_CANCELED and no data; a null
     * activity is ignored.
     */
    private static void onCancelClick(@Nullable AppCompatActivity activity, View v) {
        if (activity == null) return;
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }

    /**
     * The selected_index extra is added only for a valid live selection, so after clearing, the OK
     * result carries no index and the receiver must use its own default.
     */
    private void onConfirmClick(@Nullable AppCompatActivity activity, View v) {
        if (activity == null) return;
        Intent data = new Intent();
        if (isValidIndex(adapter.selectedIndex)) {
            data.putExtra("selected_index", adapter.selectedIndex);
        }
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    /**
     * Stores the index in the adapter and redraws every row so that the old check mark goes away.
     * Confirm is enabled only when the choice differs from the initial one: with initial 2,
     * tapping 2 leaves it disabled and tapping 0 enables it. Clear is enabled only for a valid
     * index.
     */
    private void selectIndex(int idx) {
        adapter.selectedIndex = idx;
        adapter.notifyDataSetChanged();
        confirmButton.setEnabled(idx != selectedIndex);
        setClearEnabled(isValidIndex(idx));
    }

    /**
     * clearButton exists only after onCreateOptionsMenu, so earlier calls skip it.
     */
    private void setClearEnabled(boolean enable) {
        if (clearButton != null) {
            clearButton.setEnabled(enable);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu would not run and the clear button would never be
        // wired.
        setHasOptionsMenu(true);
    }

    /**
     * Create and inflate the options menu.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.filter_picker, menu);

        // The clear item uses an action view, so its button is looked up inside that view.
        clearButton = (Button) menu.findItem(R.id.menu_clear).getActionView().findViewById(R.id.action_button);
        clearButton.setText(R.string.clear);
        clearButton.setOnClickListener(this::onClearClick);

        // Reapplies the current selection so that the new clear button's enabled state matches it.
        selectIndex(selectedIndex);
    }

    /**
     * Builds the filter list UI from the fragment arguments.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        int[] items = null;
        int title = 0;
        if (getArguments() != null) {
            title = args.getInt("title", 0);
            // With no arguments, selectedIndex stays at its field default of -1 and the list ends
            // up empty.
            selectedIndex = args.getInt("selected_index", -1);
            items = args.getIntArray("filters");
        }
        if (items == null) {
            items = new int[0];
        }
        // An out-of-range initial index, such as 5 with three filters, falls back to -1 (nothing
        // selected).
        if (selectedIndex < 0 || selectedIndex >= items.length) {
            selectedIndex = -1;
        }
        adapter = new FilterAdapter(items);

        View view = inflater.inflate(R.layout.fragment_filter_picker, container, false);
        Toolbar toolbar = view.findViewById(R.id.filter_toolbar);

        // we are handling menu options by our own.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The fragment's toolbar becomes the activity's action bar; the cast above means the host
        // must be an AppCompatActivity.
        activity.setSupportActionBar(toolbar);

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            setHasOptionsMenu(true);
        }

        RecyclerView filterList = view.findViewById(R.id.filter_list);
        confirmButton = view.findViewById(R.id.filter_confirm);
        TextView titleView = view.findViewById(R.id.filter_title);

        toolbar.setNavigationOnClickListener(v -> onCancelClick(activity, v));

        titleView.setText(title);
        filterList.setAdapter(adapter);
        filterList.setLayoutManager(new LinearLayoutManager(getContext()));
        confirmButton.setOnClickListener(v -> onConfirmClick(activity, v));

        // Applies the initial selection to the adapter and the confirm button; confirm starts
        // disabled because the live and initial indices are equal.
        selectIndex(selectedIndex);
        return view;
    }

    /**
     * Caches a row's views, where container is the divider shown above every row but the first.
     */
    private static class FilterViewHolder extends RecyclerView.ViewHolder {
        private final View container;
        private final TextView label;
        private final ImageView checkIcon;

        public FilterViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.filter_divider);
            label = itemView.findViewById(R.id.filter_label);
            checkIcon = itemView.findViewById(R.id.filter_check);
        }
    }

    /**
     * An inner, non-static class so that row taps can call the fragment's selectIndex.
     */
    private class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder> {

        private final int[] filters;

        /**
         * The live selection; -1 shows no check mark on any row.
         */
        private int selectedIndex = -1;

        private void onItemClick(int index, View v) {
            selectIndex(index);
        }

        @Override
        public int getItemCount() {
            return filters.length;
        }

        @Override
        public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
            // Hides the divider only for the first row.
            holder.container.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            holder.label.setText(filters[position]);
            holder.checkIcon.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
            // The listener captures the position it was bound with; since every selection redraws
            // all rows, the listeners are bound again each time.
            holder.itemView.setOnClickListener((View v) -> {
                onItemClick(position, v);
            });
        }

        @NonNull
        @Override
        public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new FilterViewHolder(inflater.inflate(R.layout.item_filter, parent, false));
        }

        private FilterAdapter(int[] filters) {
            this.filters = filters;
        }
    }
}
