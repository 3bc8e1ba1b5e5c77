/*
 * Keeps the user's live-chat items in a list and shows only their count. setChats and setACDData
 * replace the list, appendChats adds every item, and updateChats adds only items not yet held.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import model.LiveChatItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The dashboard's live-chat (ACD) section: the count of the user's live-chat requests.
 */
public class ACDLayout extends SectionLayout {

    private final List<LiveChatItem> chats = new ArrayList<>();
    private final TextView countView;

    public ACDLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        countView = new TextView(context);
        // Index 1 puts the count after the section's first child. ViewGroup.addView throws if the
        // SectionLayout constructor has not added at least one child.
        addView(countView, 1);
    }

    public void setACDData(List<LiveChatItem> items) {
        setChats(items);
    }

    public void setChats(List<LiveChatItem> items) {
        chats.clear();
        appendChats(items);
    }

    public void appendChats(List<LiveChatItem> items) {
        if (items != null) {
            chats.addAll(items);
        }
        countView.setText(String.valueOf(chats.size()));
    }

    public void updateChats(List<LiveChatItem> items) {
        if (items != null) {
            for (LiveChatItem item : items) {
                // contains goes by LiveChatItem.equals, so repeats count once here. appendChats
                // keeps them: appending the same two items twice shows 4, while updating shows 2.
                if (!chats.contains(item)) {
                    chats.add(item);
                }
            }
        }
        countView.setText(String.valueOf(chats.size()));
    }
}
