/*
 * Horizontal strip of selected binders: a LinearLayout that builds a horizontally scrolling
 * RecyclerView backed by a SelectChannelAdapter and adds it as its only child. Callers add, remove
 * or count binders through this view. It rejects null input with a warning and otherwise forwards
 * to the adapter. A data observer on the adapter hides the whole strip when the adapter reports
 * zero items and shows it otherwise, so the strip's visibility follows its contents after each
 * change.
 */
package com.belrazo.binder.ui.search.selectchannel;

import app.res.R;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model2.UserBinder;
import com.belrazo.binder.ui.widget.DividerItemDecoration;
import com.belrazo.util.Log;

import java.util.List;

public class MXSelectChannelLayout extends LinearLayout {

    private RecyclerView recyclerView;
    private SelectChannelAdapter adapter;

    /**
     * Only the XML-inflation constructor exists, so the view is meant to be declared in a layout.
     * Field initializers, including adapterObserver, run before the call to init here, so the
     * observer is ready to register.
     */
    public MXSelectChannelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        adapter = new SelectChannelAdapter();
        // Every adapter mutation calls notifyDataSetChanged, which reaches onChanged below. Until
        // the first change, the strip keeps the visibility set in the layout.
        adapter.registerAdapterDataObserver(adapterObserver);

        recyclerView = new RecyclerView(context);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);

        //Add RecyclerView Item Decoration to add space between items.
        final int spacing = R.dimen.select_channel_item_spacing;
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), spacing, spacing, spacing));

        this.addView(recyclerView);

    }

    public void addBinder(UserBinder fm) {
        if (fm == null) {
            Log.w("MXSelectChannelLayout", "onContactItemClick: invalid binder!");
            return;
        }

        if (adapter != null) {
            adapter.addBinder(fm);
        }

    }

    public void addBinders(List<UserBinder> binders) {
        if (binders == null) {
            Log.w("MXSelectChannelLayout", "onContactItemClick: invalid binder!");
            return;
        }

        if (adapter != null) {
            adapter.addBinders(binders);
        }

    }
    public void removeBinder(UserBinder fm) {
        if (fm == null) {
            Log.w("MXSelectChannelLayout", "onContactItemClick: invalid binder!");
            return;
        }

        if (adapter != null) {
            adapter.removeBinder(fm);
        }

    }

    public int getItemCount() {
        if (adapter != null) {
            return adapter.getItemCount();
        } else
            return 0;
    }

    /**
     * The listener is called when an item's remove button is tapped, before the adapter drops that
     * item from its own list.
     */
    public void setOnBinderItemListener(SelectChannelAdapter.OnBinderItemListener listener) {
        if (adapter != null)
            adapter.setListener(listener);
    }


    public void setOnContactsListener(MXSelectChannelLayout.OnContactsListener l) {

    }


    public interface OnContactsListener {

    }


    /**
     * Reacts only to full-data changes. The other observer callbacks keep their no-op defaults,
     * which is enough because the adapter reports every change through notifyDataSetChanged.
     */
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {

            int count = adapter.getItemCount();
            MXSelectChannelLayout.this.setVisibility(count != 0 ? VISIBLE : GONE);

        }
    };

}
