/*
 * Shows ActionStep rows sorted newest first, followed by one footer row. setItems keeps the
 * caller's list, sorts it in place and redraws everything. getItemViewType marks the position just
 * after the last item as the footer. onCreateViewHolder picks a layout from that type, and
 * onBindViewHolder fills only the item rows. Each item row holds a view built by ViewFactory from
 * the step's title, and tapping the row opens that transaction's detail screen.
 */
package app.transactionlist;

import app.res.R;

import app.ui.ViewFactory;
import app.util.TransactionUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.model2.ActionStep;

public class TransactionListAdapter
        extends RecyclerView.Adapter<TransactionListAdapter.ItemViewHolder> {

    private static final int TYPE_ACTION = 1001;
    private static final int TYPE_FOOTER = 1000;

    private List<ActionStep> items;
    private Context context;
    private boolean showEmpty = false;

    // Orders items by timestamp, newest first.
    private final Comparator<ActionStep> newestFirst = new Comparator<ActionStep>() {

        @Override
        public int compare(ActionStep a, ActionStep b) {
            long ta = a.getTimestamp();
            long tb = b.getTimestamp();
            // Ties return 0. Collections.sort is stable, so steps with equal timestamps keep the
            // order they had in the list.
            if (ta > tb) {
                return -1;
            } else if (ta == tb) {
                return 0;
            }

            return 1;
        }
    };

    private void sortItems() {
        Collections.sort(items, newestFirst);
    }

    public void setItems(List<ActionStep> itemList) {
        // The list is not copied. Sorting reorders the caller's own list, and any later change to
        // it shows on the next redraw.
        this.items = itemList;
        sortItems();
        notifyDataSetChanged();
    }

    // One extra row for the footer; with no items only the footer is shown unless showEmpty is set.
    @Override
    public int getItemCount() {
        if (items != null && !items.isEmpty()) {
            return items.size() + 1;
        }
        return showEmpty ? 0 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 items, positions 0–2 are transactions and position 3 is the footer.
        if (position == items.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_ACTION;
    }

    public TransactionListAdapter(Context context) {
        this.context = context;
    }

    public TransactionListAdapter(Context context, boolean showEmpty) {
        this.context = context;
        this.showEmpty = showEmpty;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int pos) {
        if (pos < items.size()) {
            ActionStep step = items.get(pos);
            // A final copy is needed so the anonymous click listener can capture it.
            final ActionStep transaction = step;

            String title = step.getTitle();
            View v = ViewFactory.create(context, title, true, null);
            // Recycled holders still contain the view from their previous row, so it is removed
            // before the new one is added.
            holder.container.removeAllViews();
            holder.container.addView(v, 0);

            // The indicator appears only in adapters built with showEmpty set to true.
            holder.indicator.setVisibility(showEmpty ? View.VISIBLE : View.GONE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TransactionUtils.openTransactionDetail(context, transaction);
                }
            });
        }
    }

    @Override
    public TransactionListAdapter.ItemViewHolder onCreateViewHolder(
            ViewGroup parent,
            int pos)
    {
        // The int parameter is the view type from getItemViewType, despite its name, so any type
        // other than TYPE_ACTION gets the footer layout.
        int layout = R.layout.transaction_list_footer;
        if (pos == TYPE_ACTION) {
            layout = R.layout.transaction_list_item;
        }
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(layout, parent, false);
        return new ItemViewHolder(v);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView indicator;
        LinearLayout container;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // Views are looked up once per inflated row. onBindViewHolder touches them only for
            // item rows.
            indicator = itemView.findViewById(R.id.item_indicator);
            container = itemView.findViewById(R.id.item_container);
        }
    }
}
