package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.util.AttributeSet;

import app.actionitems.AppItem;
import app.model2.Feed;
import app.model2.UserBinder;
import app.util.QuickLinkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The dashboard's quick links section: the links in a QuickLinkAdapter, a click goes to the
 * action listener.
 */
public class QuickLinkLayout extends SectionLayout {

    private final QuickLinkAdapter adapter;

    public QuickLinkLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new QuickLinkAdapter(context, 0, null);
        listView.setAdapter(adapter);
    }

    public void setOnActionClickListener(QuickLinkAdapter.OnQuickLinkClickListener listener) {
        adapter.setClickListener(listener);
    }

    public void setItems(List<AppItem> items) {
        adapter.setItems(new ArrayList<>(items));
        adapter.notifyDataSetChanged();
    }

    public void setQuickLinksData(List<AppItem> items) {
        setItems(items);
    }

    public void updateItems(List<AppItem> items) {
        adapter.updateItems(items);
    }

    /** Adds the quick links of the feeds. */
    public void addItems(List<Feed> feeds) {
        if (feeds != null) {
            for (Feed feed : feeds) {
                adapter.addItems(QuickLinkUtils.feedToQuickLinks(feed));
            }
            adapter.notifyDataSetChanged();
        }
    }

    /** Removes the quick links that target the binders. */
    public void removeItems(Collection<UserBinder> binders) {
        if (binders != null) {
            for (UserBinder binder : binders) {
                adapter.removeChat(binder);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /** Removes the links that have the same target as one of the items. */
    public void removeLinks(List<AppItem> items) {
        if (items != null) {
            List<AppItem> kept = adapter.getAllItems();
            for (AppItem item : items) {
                for (int i = kept.size() - 1; i >= 0; i--) {
                    if (kept.get(i).isSameTarget(item)) {
                        kept.remove(i);
                    }
                }
            }
            setItems(kept);
        }
    }
}
