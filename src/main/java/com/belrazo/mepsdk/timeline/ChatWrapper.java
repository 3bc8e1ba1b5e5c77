package com.belrazo.mepsdk.timeline;

import android.text.TextUtils;

import app.model2.UserBinder;

/**
 * One chat of the timeline: the user's binder, with the time it sorts by and whether it is pinned.
 */
public class ChatWrapper {

    private final UserBinder binder;
    private final boolean current;

    private ChatWrapper(UserBinder binder, boolean current) {
        this.binder = binder;
        this.current = current;
    }

    /**
     * current is false for a binder that is no longer in the list (deleted) or lies beyond the
     * first page of a load.
     */
    public static ChatWrapper create(UserBinder binder, boolean current) {
        return new ChatWrapper(binder, current);
    }

    public UserBinder getBinder() {
        return binder;
    }

    public UserBinder getUserBinder() {
        return binder;
    }

    public boolean isCurrent() {
        return current;
    }

    public String getBinderId() {
        return binder.getId();
    }

    /** Whether this wraps the same binder. */
    public boolean wraps(UserBinder other) {
        return other != null && TextUtils.equals(binder.getId(), other.getId());
    }

    /** The time of the last feed, or the last update for a binder without feeds. */
    public long getSortTime() {
        long time = binder.getLastFeedTimestamp();
        return time > 0 ? time : binder.getUpdatedTime();
    }

    /** Pinned chats are the user's favourites. */
    public boolean isPinned() {
        return binder.isFavorite();
    }

    @Override
    public String toString() {
        return "ChatWrapper{" + binder.getId() + "}";
    }
}
