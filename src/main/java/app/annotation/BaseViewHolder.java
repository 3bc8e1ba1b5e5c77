package app.annotation;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of an ItemAdapter's list; the adapter keeps which rows are checked.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    protected final ItemAdapter binder;

    public BaseViewHolder(View itemView, ItemAdapter binder) {
        super(itemView);
        this.binder = binder;
    }

    public boolean isChecked() {
        return binder.isItemChecked(getLayoutPosition(), getItemId());
    }

    public void setSelected(boolean selected) {
        itemView.setSelected(selected);
    }
}
