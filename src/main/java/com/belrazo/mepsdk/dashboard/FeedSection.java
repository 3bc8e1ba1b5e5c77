package com.belrazo.mepsdk.dashboard;

import app.actionitems.BinderInfo;

/**
 * The dashboard's feed section: its click listener, and the item that stands for the
 * subscriptions entry.
 */
public final class FeedSection {

    /** The entry that opens the subscriptions list rather than one feed: the feeds adapter's more card. */
    public static final BinderInfo SUBSCRIPTIONS = GeneralFeedsAdapter.MORE_ITEM;

    /** Told which feed item was clicked. */
    public interface OnFeedClickListener {
        void onFeedItemClicked(BinderInfo activity);
    }

    private FeedSection() {
    }
}
