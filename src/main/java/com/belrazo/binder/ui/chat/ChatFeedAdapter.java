/*
 * Keeps a chat's raw feed list alongside the ChatItems the base adapter shows, and decides which
 * feeds become items. setFeedsWithTime, insertFeeds and appendFeeds pass feeds through
 * shouldHideFeed. The first two also drop feeds stamped before ErrorDialogUtil.getCurrentTime(),
 * reporting the elapsed time once. A shared NEW_MESSAGE_LINE sentinel is placed among the feeds to
 * mark where new messages begin. Its position depends on newMessageTime and on the
 * hasInitialFeeds, pendingNewMessageLine and newMessageLineAdded flags. updateShowingObjects
 * re-sorts items by time while offline feeds are present.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.text.TextUtils;

import app.config.BooleanResourceCache;
import app.contact.ChatItem;
import app.controller.ChatHelper;
import app.media2.ErrorDialogUtil;
import app.media2.StatusMessages;
import app.model2.Entity;
import app.model2.Feed;
import app.res.R;
import tracking.Tracker;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ChatFeedAdapter extends ChatListViewAdapter {

    private static final String TAG = "p";

    /**
     * Raw feeds, including hidden and outdated ones and the sentinel. setFeedsWithTime adopts the
     * caller's list by reference, so later edits here change that list too.
     */
    private List<Feed> feeds;
    /**
     * Sentinel compared by identity everywhere; it marks the new-message line and takes
     * newMessageTime as its time when sorting.
     */
    public static final Feed NEW_MESSAGE_LINE = new Feed();
    private long newMessageTime = 0;
    private boolean hasMessage = false;
    private boolean hasInitialFeeds = false;
    /**
     * Set under the initial-load rule when every feed in the list is at or after the threshold. A
     * later initial-rule call whose last feed is older then adds the line at the end.
     */
    private boolean pendingNewMessageLine = false;
    private boolean newMessageLineAdded = false;

    /**
     * Whether the previous updateShowingObjects pass saw an offline feed, so one more sort runs
     * after the last one turns into a server feed.
     */
    boolean hadOfflineFeeds = false;

    /**
     * Set after the first outdated feed is reported, so the elapsed time is reported at most once
     * per adapter.
     */
    private boolean reminderSent = false;

    /**
     * Orders items by ascending timestamp; with newMessageTime 25 the sentinel sorts between feeds
     * stamped 20 and 30. Equal times return 0, and the stable Collections.sort keeps their
     * existing order.
     */
    private final Comparator<ChatItem> feedComparator = new Comparator<ChatItem>() {
        @Override
        public int compare(ChatItem lhs, ChatItem rhs) {
            long time1 = lhs.getFeed().getTimestamp();
            Feed feed1 = lhs.getFeed();
            if (feed1 == NEW_MESSAGE_LINE) {
                time1 = newMessageTime;
            }
            long time2 = rhs.getFeed().getTimestamp();
            Feed feed2 = rhs.getFeed();
            if (feed2 == NEW_MESSAGE_LINE) {
                time2 = newMessageTime;
            }
            if (time1 < time2) {
                return -1;
            } else if (time1 > time2) {
                return 1;
            }
            return 0;
        }
    };

    /**
     * 初始化
     *
     * @param context 上下文环境
     */
    public ChatFeedAdapter(Context context, ChatItemRenderer renderer) {
        super(context, renderer);
        feeds = new ArrayList<>();
    }

    /**
     * True only for a real feed with a positive timestamp strictly below baseline; a zero
     * timestamp never counts as outdated.
     */
    private boolean isBeforeTime(Feed feed, long baseline) {
        if (feed == null || feed == NEW_MESSAGE_LINE) {
            return false;
        }
        if (feed.getTimestamp() > 0 && feed.getTimestamp() < (baseline)) {
            return true;
        }
        return false;
    }

    private boolean shouldHideFeed(Feed feed) {
        if (feed == null) {
            return true;
        }

        if (feed == NEW_MESSAGE_LINE) {
            return false;
        }

        int feedType = feed.getType();
        // When the chat's helper does not show members, the membership feeds (types 1100, 1110
        // and 500–506) are hidden.
        ChatHelper chatHelper = chatController != null ? chatController.getChatHelper() : null;
        if (chatHelper != null && !chatHelper.isShowMembers()) {
            if (feedType == 1100 || feedType == 1110) {
                return true;
            }
            if (feedType >= 500 && feedType <= 506) {
                return true;
            }
        }

        // Type 100 is hidden when the helper reports chat disabled, and 804 when
        // task_chat_feeds_enabled is off. Any of 800–806 is hidden when task_feeds_enabled is off,
        // unless StatusMessages.isRestricted holds. With no controller or helper, chat counts as
        // enabled.
        if (feedType == 100 || feedType == 804 || (feedType >= 800 && feedType <= 806)) {
            boolean isAllowed = true;

            if (chatController != null) {
                ChatHelper helper = chatController.getChatHelper();
                if (helper != null) {
                    isAllowed = helper.isChatEnabled();
                }
            }
            if (!isAllowed && feedType == 100) {
                return true;
            }

            if (!BooleanResourceCache.getInstance().isEnabled(R.bool.task_chat_feeds_enabled) && feedType == 804) {
                return true;
            }

            if (!BooleanResourceCache.getInstance().isEnabled(R.bool.task_feeds_enabled) &&
                    feedType >= 800 &&
                    feedType <= 806 && !StatusMessages.isRestricted(feed)) {
                return true;
            }
        }

        return false;
    }

    private boolean isOutdated(Feed feed, long baseline) {
        return isBeforeTime(feed, baseline);
    }

    /**
     * The sentinel gets an item made with the explicit type 16; every other feed uses
     * ChatItem.create.
     */
    private ChatItem decorateFeed(Feed feed) {
        if (feed == NEW_MESSAGE_LINE) {
            return ChatItem.createWithType(feed, 16);
        }
        return ChatItem.create(feed);
    }

    /**
     * Puts the sentinel into the given list after the newest feed older than the threshold, at
     * most once until newMessageLineAdded is reset. The threshold is newMessageTime, raised to
     * ErrorDialogUtil.getCurrentTime() when that is later.
     */
    private void insertNewMessageLine(List<Feed> feeds) {
        if (newMessageLineAdded) {
            return;
        }

        long lastNewMessageTime = newMessageTime;
        if (lastNewMessageTime == 0) {
            return;
        }

        long openBinderTime = ErrorDialogUtil.getCurrentTime();
        // make sure new line is after
        if (openBinderTime > lastNewMessageTime) {
            lastNewMessageTime = openBinderTime;
        }

        int last = feeds.size() - 1;
        // index ends at the newest feed older than the threshold, or at a null feed. With
        // timestamps 10, 20, 30, 40 and threshold 25 it stops at 1, and the sentinel goes to
        // position 2, before 30.
        int index = last;

        // find the proper position from the end of list
        while (index >= 0) {
            Feed feed = feeds.get(index);
            if (feed == null || feed.getTimestamp() < lastNewMessageTime) {
                break;
            }
            index--;
        }

        // Initial rule: index -1 defers the line as pending; index equal to last (even the last
        // feed is older) adds it at the end only if pending; anything between adds it at once.
        // Append rule: adds it at index + 1 unless the last feed is older or the list is empty.
        if (hasInitialFeeds) {
            if (index == -1) {
                pendingNewMessageLine = true;
            } else if (index == last && pendingNewMessageLine) {
                if (!newMessageLineAdded) {
                    feeds.add(index + 1, NEW_MESSAGE_LINE);
                    pendingNewMessageLine = false;
                    newMessageLineAdded = true;
                }
            } else if (index >= 0 && index < last && !newMessageLineAdded) {
                feeds.add(index + 1, NEW_MESSAGE_LINE);
                pendingNewMessageLine = false;
                newMessageLineAdded = true;
            }
        } else if (index >= -1 && index < last && !newMessageLineAdded) {
            feeds.add(index + 1, NEW_MESSAGE_LINE);
            newMessageLineAdded = true;
        }
    }

    /**
     * Rebuilds every item from feeds, skipping hidden and outdated ones. The first outdated feed
     * sends the elapsed seconds to the tracker and whole days to the timestamp stream: 200000
     * seconds gives 2. Show-time flags are computed before and after the loop.
     */
    private void rebuildFeeds() {
        super.clearItems();

        super.computeShowTimeFlags();

        long now = ErrorDialogUtil.getCurrentTime();
        for (Feed feed : feeds) {
            if (shouldHideFeed(feed)) {
                continue;
            }

            if (isOutdated(feed, now)) {
                long elapsed = ErrorDialogUtil.getElapsedSeconds();
                if (!reminderSent) {
                    if (chatController != null && chatController.getTimestampStream() != null) {
                        chatController.getTimestampStream().onValue(elapsed / (24 * 3600));
                    }
                    if (Tracker.getInstance() != null) {
                        Tracker.getInstance().recordElapsed(elapsed);
                    }
                    reminderSent = true;
                }
                continue;
            }

            if (feed.getType() == 100) {
                hasMessage = true;
            }

            ChatItem chatItem = decorateFeed(feed);
            addItem(chatItem);
        }

        super.computeShowTimeFlags();
    }


    /**
     * Adds to both lists without hide or duplicate checks; a null item is still passed to addItem
     * but nothing is recorded in feeds.
     */
    public void addDecoratedFeed(ChatItem decoratedFeed) {
        if (decoratedFeed != null) {
            feeds.add(decoratedFeed.getFeed());
        }
        super.addItem(decoratedFeed);
        super.computeShowTimeFlags();
    }

    /**
     * Skips hidden feeds and feeds already held by equals; unlike setFeedsWithTime and
     * insertFeeds, outdated feeds are not filtered here.
     */
    public void addFeeds(List<Feed> feedList) {
        Log.i(TAG, "addAll BinderFeed : {}", feedList);
        if (feedList == null) {
            return;
        }

        for (Feed feed : feedList) {
            if (shouldHideFeed(feed)) {
                continue;
            }
            if (containsFeed(feed)) {
                continue;
            }
            ChatItem chatItem = decorateFeed(feed);
            addDecoratedFeed(chatItem);
        }
    }

    /**
     * Clearing hasInitialFeeds selects the append rule in insertNewMessageLine, which may put the
     * sentinel into the incoming list before addFeeds adds it.
     */
    public void appendFeeds(List<Feed> feeds) {
        if (feeds == null) {
            return;
        }

        hasInitialFeeds = false;
        if (newMessageTime > 0) {
            insertNewMessageLine(feeds);
        }

        addFeeds(feeds);
    }

    public boolean containsFeed(Feed feed) {
        if (feeds != null) {
            return feeds.contains(feed);
        }
        return false;
    }

    public int findFeedPosition(String feedId) {
        for (int i = 0; i < getCount(); i++) {
            ChatItem chatItem = getItem(i);
            Entity entity = chatItem.getFeed();
            if (entity != null && TextUtils.equals(entity.getId(), feedId)) {
                return i;
            }
        }

        return -1;
    }

    public int findNewMessageLinePosition() {
        for (int i = 0; i < getCount(); i++) {
            Entity entity = getItem(i).getFeed();
            if (entity == NEW_MESSAGE_LINE) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the match's distance from the end, counting the last feed as 1: with 5 feeds a match
     * at index 3 gives 2. A null feed met before the match ends the search with -1.
     */
    public int findFeedIndexFromEnd(String feedId) {
        if (feeds != null) {
            for (int i = 0; i < feeds.size(); i++) {
                Entity feed = feeds.get(i);
                if (feed == null) {
                    return -1;
                }
                if (TextUtils.equals(feed.getId(), feedId)) {
                    return feeds.size() - i;
                }
            }
        } else {
            return -1;
        }
        return -1;
    }

    /**
     * Adopts list itself and rebuilds items, inserting the sentinel into it when time is positive.
     * clearFeeds first empties the list held so far, so list must not be that same object;
     * updateNewMessageLine passes a copy.
     */
    public void setFeedsWithTime(List<Feed> list, long time) {
        if (list == null) {
            return;
        }
        hasMessage = false;
        clearFeeds();
        feeds = list;

        newMessageTime = time;
        hasInitialFeeds = true;
        if (time > 0) {
            insertNewMessageLine(list);
        }
        rebuildFeeds();
    }

    /**
     * Re-applies the hide rules to shown items only, leaving feeds untouched, then refreshes
     * through updateShowingObjects.
     */
    void removeHiddenFeeds() {
        for (Iterator<ChatItem> itr = items.iterator(); itr.hasNext(); ) {
            ChatItem chatItem = itr.next();
            if (shouldHideFeed(chatItem.getFeed())) {
                itr.remove();
            }
        }
        updateShowingObjects();
    }

    /**
     * Removes the first equal feed from feeds and only the first item whose feed equals it.
     */
    public void removeFeed(Feed feed) {
        if (feed == null) {
            return;
        }

        feeds.remove(feed);
        for (int i = 0; i < getCount(); i++) {
            ChatItem chatItem = getItem(i);
            if (chatItem != null && chatItem.getFeed().equals(feed)) {
                super.removeItem(chatItem);
                break;
            }
        }
        super.computeShowTimeFlags();
    }

    public void clearFeeds() {
        if (feeds != null) {
            feeds.clear();
        }

        super.clearItems();
        super.computeShowTimeFlags();
    }

    public void resetDecoratedFeedTypes(List<Feed> feeds) {
        for (int i = 0; i < getCount(); i++) {
            ChatItem decoratedFeed = getItem(i);
            if (decoratedFeed != null) {
                if (feeds.contains(decoratedFeed.getFeed())) {
                    Log.d(TAG, "resetDecoratedFeedType decoratedFeed.getOriginalFeed(): " + decoratedFeed.getFeed());
                    decoratedFeed.resetType();
                }
            }
        }
    }

    /**
     * Prepends feedList to feeds in its own order and inserts visible items from position 0
     * upward. The sentinel is placed by the initial rule into feedList first, so it is prepended
     * with the rest.
     */
    public void insertFeeds(List<Feed> feedList) {
        long now = ErrorDialogUtil.getCurrentTime();
        int index = 0;
        int itemIndex = 0;
        hasInitialFeeds = true;
        if (newMessageTime > 0) {
            insertNewMessageLine(feedList);
        }

        for (Feed feed : feedList) {
            feeds.add(index, feed);
            index++;

            if (shouldHideFeed(feed)) {
                continue;
            }

            if (isOutdated(feed, now)) {
                long elapsed = ErrorDialogUtil.getElapsedSeconds();
                if (!reminderSent) {
                    if (chatController != null && chatController.getTimestampStream() != null) {
                        chatController.getTimestampStream().onValue(elapsed / (24 * 3600));
                    }
                    if (Tracker.getInstance() != null) {
                        Tracker.getInstance().recordElapsed(elapsed);
                    }
                    reminderSent = true;
                }
                continue;
            }

            if (feed.getType() == 100) {
                hasMessage = true;
            }

            ChatItem decoratedFeed = decorateFeed(feed);
            super.insertItem(decoratedFeed, itemIndex);
            itemIndex++;
        }
        super.computeShowTimeFlags();
    }

    /**
     * Moves the line: the sentinel is removed from a copy, the added flag reset, and the whole
     * list rebuilt with the new threshold.
     */
    public void updateNewMessageLine(long timestamp) {
        Log.d(TAG, "updateNewMessageLine time = {}", timestamp);
        List<Feed> feeds = new ArrayList<>(this.feeds);
        feeds.remove(NEW_MESSAGE_LINE);
        this.newMessageLineAdded = false;
        setFeedsWithTime(feeds, timestamp);
    }

    @Override
    public void updateShowingObjects() {
        boolean hasOfflineFeed = false;
        Log.i(TAG, "updateShowingObject start");
        if (items != null) {
            Iterator<ChatItem> itr = items.iterator();
            // One non-sentinel item that is not a server feed is enough to require a sort, so the
            // scan stops there.
            while (itr.hasNext()) {
                ChatItem chatItem = itr.next();
                if (chatItem.getFeed() != NEW_MESSAGE_LINE) {
                    Entity entity2 = chatItem.getFeed();
                    if (chatItem.getFeed().isServerFeed()) {
                        continue;
                    }
                    hasOfflineFeed = true;
                    Log.i(TAG, "Offline feeds: {}", entity2);
                    break;
                }
            }
        }
        Log.i(TAG, "updateShowingObject hasOffline = {} mHasOfflineAtLastUpdate = {}", hasOfflineFeed, hadOfflineFeeds);
        // Sorting also runs when the last pass had offline feeds, so items settle into time order
        // once they have become server feeds.
        if (hasOfflineFeed || hadOfflineFeeds) {
            Log.i(TAG, "Chat feeds has offline feed, sort them.");
            Collections.sort(items, feedComparator);
        }
        hadOfflineFeeds = hasOfflineFeed;
        super.updateShowingObjects();
    }

    /** The adapter's own item for the same feed as the given one; null when it holds none. */
    public ChatItem findItem(ChatItem chatItem) {
        // Matches by feed id through findFeedPosition, so another ChatItem wrapping a feed with
        // the same id also finds the adapter's item.
        int position = chatItem == null ? -1 : findFeedPosition(chatItem.getFeed().getId());
        return position < 0 ? null : getItem(position);
    }
}
