/*
 * Adapts one GroupItemData to a list whose position 0 is the group's name header and whose
 * positions 1 to n are its chats. The chat at position p is therefore data.getChats().get(p - 1).
 * The header uses a plain ViewHolder, and chat rows are ChatRowHolders that are never bound as
 * selected.
 */
package com.belrazo.mepsdk.timeline;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.res.R;
import timeline.ChatActionListener;
import timeline.ChatListener;
import timeline.GroupItemData;

/**
 * One group of a grouped mode: its name row, then its chats.
 */
class GroupItem extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_TITLE = 0;
    private static final int TYPE_CHAT = 1;

    private final GroupItemData data;
    private final ChatListener listener;
    private final ChatActionListener actionListener;

    GroupItem(GroupItemData data, String key, ChatListener listener, ChatActionListener actionListener) {
        this.data = data;
        this.listener = listener;
        this.actionListener = actionListener;
    }

    GroupItemData getData() {
        return data;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 chats, position 0 is the header and positions 1 to 3 are chat rows.
        return position == 0 ? TYPE_TITLE : TYPE_CHAT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_TITLE) {
            // An empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.timeline_header_item, parent, false)) {
            };
        }
        return ChatRowHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Matches getItemViewType, so the cast below always receives a ChatRowHolder.
        if (position == 0) {
            ((TextView) holder.itemView.findViewById(R.id.timeline_item_title)).setText(data.getName());
        } else {
            ((ChatRowHolder) holder).bind(data.getChats().get(position - 1), false, listener, actionListener);
        }
    }

    @Override
    public int getItemCount() {
        // The header counts even for a group with no chats, which then shows only its name.
        return 1 + data.getChats().size();
    }
}
