package com.belrazo.binder.ui.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list row holder that binds itself by position. A selectable row hands taps on it to
 * onItemSelected with the row's position.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView, boolean selectable) {
        super(itemView);
        if (selectable) {
            itemView.setOnClickListener(v -> onItemSelected(v, getAdapterPosition()));
        }
    }

    /** Called for a tap on a selectable row. */
    public void onItemSelected(View view, int position) {
    }

    /** Fills the row for the item at position. */
    public void bindInfo(int position) {
    }
}
