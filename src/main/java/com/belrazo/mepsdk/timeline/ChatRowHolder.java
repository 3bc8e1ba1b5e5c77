/*
 * Binds one chat to a row inflated from timeline_chat_item. The title comes from the binder and
 * the selected state from the caller. On each bind, the row and its settings and share buttons get
 * fresh click listeners.
 */
package com.belrazo.mepsdk.timeline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.media2.BinderUtil;
import app.res.R;
import timeline.ChatActionListener;
import timeline.ChatListener;

/**
 * A chat's row: its title, tapped to open it; the settings and share buttons call the action
 * listener.
 */
class ChatRowHolder extends RecyclerView.ViewHolder {

    private final TextView title;

    ChatRowHolder(@NonNull View itemView) {
        super(itemView);
        // Only the title is looked up once; the two buttons are looked up at every bind.
        title = itemView.findViewById(R.id.timeline_chat_title);
    }

    static ChatRowHolder create(ViewGroup parent) {
        return new ChatRowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_chat_item, parent, false));
    }

    void bind(ChatWrapper chat, boolean selected, ChatListener listener, ChatActionListener actionListener) {
        title.setText(BinderUtil.getChatTitle(chat.getBinder()));
        itemView.setSelected(selected);
        // Listeners are replaced at each bind, so a recycled row calls back with the chat it now
        // shows.
        itemView.setOnClickListener(view -> listener.onChatClicked(chat));
        itemView.findViewById(R.id.timeline_chat_settings).setOnClickListener(view -> actionListener.onChatSettings(chat));
        itemView.findViewById(R.id.timeline_chat_share).setOnClickListener(view -> actionListener.onChatShare(chat));
    }
}
