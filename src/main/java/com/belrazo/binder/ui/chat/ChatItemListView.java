/*
 * Callbacks a chat item list screen receives: replace, append or update feed items, and close the
 * screen.
 */
package com.belrazo.binder.ui.chat;

import app.page.BaseView;

import java.util.List;

import app.model2.Feed;

public interface ChatItemListView extends BaseView {
    void setListItems(List<Feed> binderFeeds);

    void appendListItems(List<Feed> binderFeeds);

    void updateListItems(List<Feed> binderFeeds);

    void close();
}
