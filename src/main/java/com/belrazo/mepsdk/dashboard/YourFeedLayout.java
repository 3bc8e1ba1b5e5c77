/*
 * Shows the general feeds section through a GeneralFeedsAdapter. Data reaches the adapter in five
 * ways: setGeneralFeedsData replaces the items, setTasks merges them, setPendingTasks removes
 * them, setMeetings appends the items made from feeds, and setSelectedBinders reloads each
 * binder's items asynchronously. setGeneralFeedsData, setMeetings and setSelectedBinders call
 * notifyDataSetChanged themselves.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.util.AttributeSet;

import app.actionitems.BinderInfo;
import app.interactor.ResultCallback;
import app.model2.Feed;
import app.model2.UserBinder;
import app.util.GeneralFeedsUtil;

import java.util.Collection;
import java.util.List;

/**
 * The dashboard's general feeds section: the feed items in a GeneralFeedsAdapter, a click goes to
 * the feed listener.
 */
public class YourFeedLayout extends SectionLayout {

    private final GeneralFeedsAdapter adapter;

    public YourFeedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new GeneralFeedsAdapter(context, null);
        listView.setAdapter(adapter);
    }

    public void setListener(FeedSection.OnFeedClickListener listener) {
        // The method reference adapts the feed listener to the adapter's click type; a null
        // listener clears the adapter's listener.
        adapter.setClickListener(listener == null ? null : listener::onFeedItemClicked);
    }

    public void setGeneralFeedsData(List<BinderInfo> items) {
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    /** Updates the items that are there and adds the others. */
    public void setTasks(List<BinderInfo> items) {
        // A null list leaves the adapter untouched.
        if (items != null) {
            adapter.mergeItems(items);
        }
    }

    /** Removes the items. */
    public void setPendingTasks(List<BinderInfo> items) {
        adapter.removeSameItems(items);
    }

    /** Adds the items of the feeds. */
    public void setMeetings(List<Feed> feeds) {
        // Feeds are converted one by one and the list is redrawn once at the end.
        if (feeds != null) {
            for (Feed feed : feeds) {
                adapter.addItems(GeneralFeedsUtil.toFeedData(feed));
            }
            adapter.notifyDataSetChanged();
        }
    }

    /** Loads the items of the binders again. */
    public void setSelectedBinders(Collection<UserBinder> binders) {
        // A null collection changes nothing.
        if (binders == null) {
            return;
        }
        for (UserBinder binder : binders) {
            // One fetch starts per binder, and each answer arrives on its own, in any order.
            GeneralFeedsUtil.fetchFeedsOf(binder, new ResultCallback<List<BinderInfo>>() {
                @Override
                public void onSuccess(List<BinderInfo> items) {
                    // The binder's current items are removed first, then the fetched list is
                    // merged in, so the section shows the fetch's result for that binder.
                    adapter.removeItemsOf(binder);
                    setTasks(items);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onError2(int errorCode, String message) {
                }
            });
        }
        // This redraw happens right away, before any fetch has answered.
        adapter.notifyDataSetChanged();
    }
}
