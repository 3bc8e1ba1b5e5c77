package timeline;

import android.view.View;

import app.res.R;

/**
 * The row under a block of search results that loads its next page; while that page loads it
 * shows progress in place of the button.
 */
public class LoadMoreItem extends SingleRowAdapter {

    private final View.OnClickListener listener;
    private boolean loading;

    public LoadMoreItem(View.OnClickListener listener) {
        super(R.layout.timeline_load_more_item);
        this.listener = listener;
    }

    public void setLoading(boolean loading) {
        if (this.loading != loading) {
            this.loading = loading;
            notifyItemChanged(0);
        }
    }

    @Override
    protected void bind(View row) {
        View button = row.findViewById(R.id.timeline_item_action);
        button.setVisibility(loading ? View.GONE : View.VISIBLE);
        row.findViewById(R.id.timeline_item_progress).setVisibility(loading ? View.VISIBLE : View.GONE);
        button.setOnClickListener(view -> {
            setLoading(true);
            listener.onClick(view);
        });
    }
}
