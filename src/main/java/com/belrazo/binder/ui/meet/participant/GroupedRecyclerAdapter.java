package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over groups: each group shows an optional header row, its children, and
 * an optional footer row, in that order. Subclasses give the counts, the layouts and the binding;
 * this class maps adapter positions to (group, child) and keeps the view types of the three row
 * kinds apart.
 */
public abstract class GroupedRecyclerAdapter extends RecyclerView.Adapter<ParticipantViewHolder> {
    private static final int KIND_HEADER = 1;
    private static final int KIND_CHILD = 2;
    private static final int KIND_FOOTER = 3;

    protected final Context context;
    private OnItemLongClickListener onItemLongClickListener;

    /** Told when a child row is long-pressed. */
    public interface OnItemLongClickListener {
        void onItemLongClick(GroupedRecyclerAdapter adapter, ParticipantViewHolder holder, int groupPosition,
                             int childPosition, View view);
    }

    public GroupedRecyclerAdapter(Context context) {
        this.context = context;
    }

    public abstract int getGroupCount();

    public abstract int getChildrenCount(int groupPosition);

    public abstract boolean hasHeader(int groupPosition);

    public abstract boolean hasFooter(int groupPosition);

    public abstract int getHeaderLayout(int viewType);

    public abstract int getChildLayout(int viewType);

    public abstract void onBindHeaderViewHolder(ParticipantViewHolder holder, int groupPosition);

    public abstract void onBindChildViewHolder(ParticipantViewHolder holder, int groupPosition, int childPosition);

    public abstract void onBindFooterViewHolder(ParticipantViewHolder holder, int groupPosition);

    /**
     * A footer row uses the header's layout unless the subclass gives its own.
     */
    public int getFooterLayout(int viewType) {
        return getHeaderLayout(viewType);
    }

    public int getHeaderViewType(int groupPosition) {
        return 0;
    }

    public int getChildViewType(int groupPosition, int childPosition) {
        return 0;
    }

    public int getFooterViewType(int groupPosition) {
        return 0;
    }

    /**
     * Counts, positions and view types are computed from the subclass on each call, so a change
     * of its data only needs this.
     */
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int g = 0; g < getGroupCount(); g++) {
            count += rowsOf(g);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        int group = at[0], kind = at[1], child = at[2];
        int subType;
        if (kind == KIND_HEADER) {
            subType = getHeaderViewType(group);
        } else if (kind == KIND_FOOTER) {
            subType = getFooterViewType(group);
        } else {
            subType = getChildViewType(group, child);
        }
        return (kind << 16) | (subType & 0xFFFF);
    }

    @Override
    public ParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int kind = viewType >>> 16;
        int subType = viewType & 0xFFFF;
        int layout;
        if (kind == KIND_HEADER) {
            layout = getHeaderLayout(subType);
        } else if (kind == KIND_FOOTER) {
            layout = getFooterLayout(subType);
        } else {
            layout = getChildLayout(subType);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ParticipantViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ParticipantViewHolder holder, int position) {
        int[] at = locate(position);
        if (at[1] == KIND_HEADER) {
            onBindHeaderViewHolder(holder, at[0]);
        } else if (at[1] == KIND_FOOTER) {
            onBindFooterViewHolder(holder, at[0]);
        } else {
            onBindChildViewHolder(holder, at[0], at[2]);
            holder.itemView.setOnLongClickListener(v -> {
                if (onItemLongClickListener == null) {
                    return false;
                }
                int[] now = locate(holder.getAdapterPosition());
                onItemLongClickListener.onItemLongClick(this, holder, now[0], now[2], v);
                return true;
            });
        }
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    /** The kind of row at the adapter position: 1 a header, 2 a child, 3 a footer. */
    public int getItemType(int position) {
        return locate(position)[1];
    }

    /** The group that the row at the adapter position belongs to. */
    public int getGroupIndex(int position) {
        return locate(position)[0];
    }

    /** The index within its group of the child row at the adapter position. */
    public int getChildIndex(int groupPosition, int position) {
        return locate(position)[2];
    }

    private int rowsOf(int group) {
        return (hasHeader(group) ? 1 : 0) + getChildrenCount(group) + (hasFooter(group) ? 1 : 0);
    }

    /**
     * Returns {group, kind, child index} for an adapter position.
     */
    private int[] locate(int position) {
        int start = 0;
        for (int g = 0; g < getGroupCount(); g++) {
            int rows = rowsOf(g);
            if (position < start + rows) {
                int offset = position - start;
                if (hasHeader(g)) {
                    if (offset == 0) {
                        return new int[]{g, KIND_HEADER, -1};
                    }
                    offset--;
                }
                if (offset < getChildrenCount(g)) {
                    return new int[]{g, KIND_CHILD, offset};
                }
                return new int[]{g, KIND_FOOTER, -1};
            }
            start += rows;
        }
        throw new IndexOutOfBoundsException("position " + position + " of " + getItemCount());
    }
}
