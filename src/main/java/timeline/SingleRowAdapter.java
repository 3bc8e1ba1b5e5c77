package timeline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A section of the timeline list that is one row of the given layout; subclasses fill the row.
 */
abstract class SingleRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int layoutRes;

    SingleRowAdapter(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bind(holder.itemView);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    /** The row's layout is its view type, so ConcatAdapter keeps the sections' rows apart. */
    @Override
    public int getItemViewType(int position) {
        return layoutRes;
    }

    protected void bind(View row) {
    }
}
