package com.belrazo.binder.ui.chat;

import android.view.View;

import java.util.List;

import app.model2.Board;
import app.model2.Feed;
import app.model2.FeedTag;

/**
 * What the chat screen shows on its presenter's word: the feed list's changes, the binder, the
 * mention list, the call banner and the attachment panel.
 */
public interface ChatView {

    void appendInvites(List<Feed> inviteList, boolean success);

    void notifyItemsChanged(List<Feed> feedList);

    void notifyItemsDeleted(List<Feed> deletedFeeds);

    void onMoreItemsLoaded(List<Feed> feeds, boolean scrollDown, boolean fromBottom);

    void refreshList();

    void updateBinder(Board binder, boolean last);

    void addDescriptionHeader(Board binder);

    void openPageLink(Feed feed, String url, String pageId, String passcode);

    void showCallBanner(boolean isJoining);

    void setMentionItems(List<FeedTag> feedTags);

    void refreshMentionView(View selection);

    void keepAttachmentPanelOpen(boolean keepOpen);
}
