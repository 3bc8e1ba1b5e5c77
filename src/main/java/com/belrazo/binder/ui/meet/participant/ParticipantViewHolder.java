/*
 * Holds one row view and caches its child views by id in a SparseArray, so each id is usually
 * looked up only once; setText returns the holder for chaining.
 */
package com.belrazo.binder.ui.meet.participant;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ParticipantViewHolder extends RecyclerView.ViewHolder {
    private SparseArray<View> views = new SparseArray();

    public ParticipantViewHolder(View view) {
        super(view);
    }

    public <T extends View> T getView(int viewId) {
        View view = (View) this.views.get(viewId);
        // A missing id caches null, so it is searched for again on the next call.
        if (view == null) {
            view = this.itemView.findViewById(viewId);
            this.views.put(viewId, view);
        }

        return (T) view;
    }

    public ParticipantViewHolder setText(int viewId, String value) {
        ((TextView) this.getView(viewId)).setText(value);

        return this;
    }
}
