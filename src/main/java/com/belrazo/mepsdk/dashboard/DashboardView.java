/*
 * Declares the display steps the dashboard page implements as abstract methods. Default methods
 * map the presenter's calls onto them, each passing its arguments straight to one abstract method
 * in the same order, except the four template defaults, which do nothing. An implementer writes
 * only the abstract set, and the presenter may call either name. Because several presenter names
 * can land on one page method, changing an abstract signature changes what every presenter call
 * behind it delivers.
 */
package com.belrazo.mepsdk.dashboard;

import android.graphics.Bitmap;

import app.actionitems.AppItem;
import app.actionitems.BinderInfo;
import app.actionitems.RelationItem;
import app.actionitems.RelationState;
import app.model2.BinderEntity;
import app.model2.BoardCollaborator;
import app.model2.Feed;
import app.model2.UserBinder;
import model.LiveChatItem;

import java.util.Collection;
import java.util.List;

/**
 * The view of the dashboard screens (DashboardFragment). The page implements its own names; the
 * presenter's names for the same steps are defaults that hand on to them.
 */
public interface DashboardView {

    void refreshChats();

    void showBadge(int badge);

    void showPendingTasks(List<BinderInfo> pendingTasks);

    void showAvatar(Bitmap bitmap, boolean visible);

    void showChats(List<LiveChatItem> chats);

    void showTasks(List<BinderInfo> taskList);

    void showTaskList(List<BinderInfo> taskList);

    void showMessages(List<AppItem> msgItems);

    void showMessagePage(List<AppItem> msgItems);

    void showMessageList(List<AppItem> msgItems);

    void showCollectedBinders(Collection<UserBinder> collectedBinders);

    void showSelectedBinders(Collection<UserBinder> selectedBinders);

    void showRemovedBinders(Collection<UserBinder> removedBinders);

    void showAddedBinders(Collection<UserBinder> newBinders);

    void setRefreshing(boolean refreshing);

    void showStatus(RelationState state);

    void showBinder(UserBinder binder);

    void showDialog(String actionType, UserBinder binder, BoardCollaborator peer);

    void showRecentBinders(List<UserBinder> binders);

    void showArchivedBinders(List<UserBinder> binders);

    void showBinderUpdates(List<UserBinder> binders);

    void showUpdatedBinders(List<UserBinder> binders);

    void hideLoading();

    void showRetry();

    void showLoading();

    void updateUserName();

    void showBinderList(List<UserBinder> chatList);

    void showUnreadBinders(List<UserBinder> unreadBinders);

    void showToast(String message);

    void showMeetingList(List<Feed> meetings);

    void showMeetings(List<Feed> meetings);

    void showCounts(int totalCount, int successCount, int errorCount);

    void showBindersRange(List<UserBinder> binders, int sum, int sr);

    void showPages(List<RelationItem> pages, int sum, int sr);

    void onChatsLoaded(List<LiveChatItem> chats);

    void onChatsAppended(List<LiveChatItem> chats);

    void onChatsUpdated(List<LiveChatItem> chats);

    void showFavoriteBinders(List<UserBinder> binders);

    void showSelectedItem(BoardCollaborator selectedChat);

    void showBindersPage(List<UserBinder> binders, boolean unread, int count);

    void showGreeting(String greeting);

    void showEmptyView();

    void removeQuickLinks(List<AppItem> items);

    // The presenter's names.

    default void showQuickLinks(List<AppItem> items) {
        // Quick links are shown through showMessageList and updated through showMessagePage, so
        // both message methods also receive quick-link items.
        showMessageList(items);
    }

    default void updateQuickLinks(List<AppItem> items) {
        showMessagePage(items);
    }

    /**
     * Feeds added by quick links go to showMeetingList, while feeds added by the feed section go
     * to showMeetings. The page can tell the two sources apart only by which method runs.
     */
    default void onQuickLinkFeedsAdded(List<Feed> feeds) {
        showMeetingList(feeds);
    }

    default void onQuickLinkBindersUpdated(Collection<UserBinder> binders) {
        showCollectedBinders(binders);
    }

    default void showOrgTeams(List<BinderInfo> items) {
        // Org teams arrive as BinderInfo items and are drawn by showPendingTasks. Feed updates and
        // removals go to showTasks and showTaskList.
        showPendingTasks(items);
    }

    default void updateFeedItems(List<BinderInfo> items) {
        showTasks(items);
    }

    default void removeFeedItems(List<BinderInfo> items) {
        showTaskList(items);
    }

    default void onFeedItemsAdded(List<Feed> feeds) {
        showMeetings(feeds);
    }

    default void onFeedBindersUpdated(Collection<UserBinder> binders) {
        showSelectedBinders(binders);
    }

    default void showMeetRooms(List<UserBinder> rooms) {
        // Meet rooms reuse the binder methods: shown rooms go to showBinderList, updated rooms to
        // showAddedBinders, and deleted rooms to showRemovedBinders.
        showBinderList(rooms);
    }

    default void onMeetRoomsUpdated(Collection<UserBinder> rooms) {
        showAddedBinders(rooms);
    }

    default void onMeetRoomsDeleted(Collection<UserBinder> rooms) {
        showRemovedBinders(rooms);
    }

    default void showTeams(boolean show) {
        setRefreshing(show);
    }

    default void showUpcomingMeets(List<UserBinder> meets) {
        // Meets map onto the binder lists one to one: upcoming to recent, added to archived,
        // removed to binder updates, updated to updated, and ongoing (below) to favourites.
        showRecentBinders(meets);
    }

    default void addMeets(List<UserBinder> meets) {
        showArchivedBinders(meets);
    }

    default void removeMeets(List<UserBinder> meets) {
        showBinderUpdates(meets);
    }

    default void updateMeets(List<UserBinder> meets) {
        showUpdatedBinders(meets);
    }

    default void showOngoingMeets(List<UserBinder> meets) {
        showFavoriteBinders(meets);
    }

    default void showPinnedBinders(List<UserBinder> binders, boolean more, int moreUnread) {
        showBindersPage(binders, more, moreUnread);
    }

    default void showProjects(List<UserBinder> binders, int moreCount, int moreUnread) {
        // moreCount arrives as sum and moreUnread as sr, in that order. showRelations passes its
        // sum and sr to showPages the same way.
        showBindersRange(binders, moreCount, moreUnread);
    }

    default void showRelations(List<RelationItem> relations, int sum, int sr) {
        showPages(relations, sum, sr);
    }

    default void showInbox(List<UserBinder> binders) {
        showUnreadBinders(binders);
    }

    default void showProcessingInfo(int total, int failed, int retrying) {
        showCounts(total, failed, retrying);
    }

    default void setQrCode(Bitmap qrCode, boolean visible) {
        showAvatar(qrCode, visible);
    }

    default void showTransactionState(RelationState state) {
        showStatus(state);
    }

    default void onConnectionStatusChanged(Integer status) {
        // status must not be null, because it is unboxed into showBadge's int parameter.
        showBadge(status);
    }

    default void refreshPresence() {
        refreshChats();
    }

    default void openMeet(String meetId) {
        showToast(meetId);
    }

    default void onAudioCallJoined(UserBinder binder) {
        // A joined audio call shows its binder, while a started one selects the peer through
        // showSelectedItem.
        showBinder(binder);
    }

    default void onAudioCallStarted(BoardCollaborator peer) {
        showSelectedItem(peer);
    }

    default void startExternalCall(String serviceType, UserBinder binder, BoardCollaborator peer) {
        // serviceType reaches showDialog as its actionType, with binder and peer passed unchanged.
        showDialog(serviceType, binder, peer);
    }

    default void showCallLoading() {
        // Call and meet loading share showLoading, so the page cannot tell them apart, and one
        // hideLoading clears either.
        showLoading();
    }

    default void showMeetLoading() {
        showLoading();
    }

    default void showCallError() {
        // A failed call shows the retry view.
        showRetry();
    }

    /** The page has no templates section. */
    default void showTemplates(List<BinderEntity> templates) {
    }

    default void updateTemplates(List<BinderEntity> templates) {
    }

    default void removeTemplates(List<BinderEntity> templates) {
    }

    default void showTemplateBinders(List<BinderEntity> binders) {
    }
}
