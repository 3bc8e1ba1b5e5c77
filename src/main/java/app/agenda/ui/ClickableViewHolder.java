/*
 * Base RecyclerView holder that sends a click on its whole item view to onItemClick with the
 * holder's adapter position; subclasses fill the view in bind.
 */
package app.agenda.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ClickableViewHolder extends RecyclerView.ViewHolder {

    public ClickableViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the item is being
                // removed.
                onItemClick(v, getAdapterPosition());
            }
        });
    }

    public abstract void onItemClick(View v, int itemPosition);

    public abstract void bind(Object item, int itemPosition, int itemViewType);
}
