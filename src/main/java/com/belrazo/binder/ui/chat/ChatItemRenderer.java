/*
 * Presents one kind of chat item: its styled text, a title built from a feed, a label, and
 * read-only and selectable flags.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.text.SpannableStringBuilder;

import app.contact.ChatItem;

import app.model2.Feed;

public interface ChatItemRenderer {
    SpannableStringBuilder buildItemText(Context context, ChatItem chatItem);

    String formatItemTitle(Feed feed);

    boolean isReadOnly();

    boolean isSelectable();

    String getLabel();
}
