/*
 * Hands the inbox binders to a RecentBindersAdapter set on the section's listView. The whole
 * section is hidden while the list is null or empty.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.util.AttributeSet;

import app.model2.UserBinder;

import java.util.List;

/**
 * The dashboard's inbox section: the inbox binders, a row opens the chat.
 */
public class InboxLayout extends SectionLayout {

    private final RecentBindersAdapter adapter;

    public InboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new RecentBindersAdapter(context, null);
        listView.setAdapter(adapter);
    }

    public void setInboxBinders(List<UserBinder> binders) {
        // The adapter receives the list before the visibility check, so a null or empty list still
        // reaches setItems.
        adapter.setItems(binders);
        setVisibility(binders == null || binders.isEmpty() ? GONE : VISIBLE);
    }
}
