package com.belrazo.mepsdk.timeline;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.model2.UserBinder;
import timeline.ChatActionListener;
import timeline.ChatListener;

/**
 * A list of chats of the timeline (all chats, or a block of search results under its keyword).
 * The selected chat is the one that wraps the selected binder.
 */
class ParticipantAdapter extends RecyclerView.Adapter<ChatRowHolder> {

    private final ChatListener listener;
    private final ChatActionListener actionListener;
    private final List<ChatWrapper> items = new ArrayList<>();
    private UserBinder selected;

    ParticipantAdapter(ChatListener listener, ChatActionListener actionListener) {
        this.listener = listener;
        this.actionListener = actionListener;
    }

    /** Sets the chats (a search's under its keyword), replacing the ones shown. */
    void setItems(List<ChatWrapper> chats, String key, boolean replace) {
        if (replace) {
            items.clear();
        }
        items.addAll(chats);
    }

    void addItems(List<ChatWrapper> chats) {
        items.addAll(chats);
    }

    void setSelected(UserBinder binder) {
        selected = binder;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ChatRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return ChatRowHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatRowHolder holder, int position) {
        ChatWrapper chat = items.get(position);
        boolean isSelected = chat.wraps(selected);
        holder.bind(chat, isSelected, listener, actionListener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
