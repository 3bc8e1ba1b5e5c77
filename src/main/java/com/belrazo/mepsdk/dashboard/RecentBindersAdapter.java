/*
 * Shows binders as a RecyclerView list, one plain TextView row per binder, and keeps that list in
 * step with the caller's changes. setItems replaces the whole list, while addItems, removeItems
 * and updateItems edit it entry by entry. All four match entries through indexOf, which counts two
 * binders as the same if they are one object or have equal board ids. Each change ends with
 * notifyDataSetChanged, so the whole list is drawn again. A row tap is handled by the listener
 * fixed at construction.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model2.UserBinder;
import com.belrazo.mepsdk.domain.OpenChat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list of binders, one row each with the binder's name. A row click goes to the listener, or
 * opens the binder's chat when there is none.
 */
public class RecentBindersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Told which binder row was clicked. */
    public interface OnItemClickListener {
        void onItemClick(UserBinder item);
    }

    /**
     * Used only to start the chat activity when no listener was given.
     */
    private final Context context;
    private final OnItemClickListener listener;
    /**
     * Owned by the adapter; getItems hands out this same list, not a copy.
     */
    private final List<UserBinder> items = new ArrayList<>();

    public RecentBindersAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * A null collection leaves the list empty rather than unchanged.
     */
    public void setItems(Collection<UserBinder> binders) {
        items.clear();
        if (binders != null) {
            items.addAll(binders);
        }
        notifyDataSetChanged();
    }

    /**
     * Only binders with no match are appended, and an entry already there is kept as it is. For
     * example, with A and B listed, adding A' (same board id as A) and C leaves A, B, C.
     */
    public void addItems(Collection<UserBinder> binders) {
        if (binders != null) {
            for (UserBinder binder : binders) {
                if (indexOf(binder) < 0) {
                    items.add(binder);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Each binder removes only its first match, so a duplicate brought in by setItems stays.
     */
    public void removeItems(Collection<UserBinder> binders) {
        if (binders != null) {
            for (UserBinder binder : binders) {
                int index = indexOf(binder);
                if (index >= 0) {
                    items.remove(index);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * A matched binder replaces the old entry at the same position; binders with no match are not
     * added.
     */
    public void updateItems(Collection<UserBinder> binders) {
        if (binders != null) {
            for (UserBinder binder : binders) {
                int index = indexOf(binder);
                if (index >= 0) {
                    items.set(index, binder);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Editing the returned list changes the rows without a redraw until notifyDataSetChanged is
     * called.
     */
    public List<UserBinder> getItems() {
        return items;
    }

    /**
     * TextUtils.equals counts two null board ids as equal, so such binders match each other.
     * Returns the first match, or -1 when there is none.
     */
    private int indexOf(UserBinder binder) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == binder || TextUtils.equals(items.get(i).getBoardId(), binder.getBoardId())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The values are pixels, not dp.
        row.setPadding(24, 24, 24, 24);
        // An empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UserBinder binder = items.get(position);
        ((TextView) holder.itemView).setText(binder.getDisplayName());
        // The lambda captures the binder bound at this position, so a tap reports the row as it
        // was last bound.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(binder);
            } else {
                context.startActivity(OpenChat.ChatActivity.newIntent(context, binder));
            }
        });
    }
}
