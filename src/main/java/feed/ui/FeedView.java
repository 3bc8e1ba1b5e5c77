/*
 * Callbacks a presenter uses to push item additions, removals, full replacements, in-place
 * refreshes and action success to the feed screen.
 */
package feed.ui;

import app.page.BaseView;

import java.util.Collection;
import java.util.List;

import app.model2.FeedItem;

public interface FeedView extends BaseView {

    void onItemsRemoved(Collection<FeedItem> feedItems);

    void onItemsAdded(Collection<FeedItem> feedItems);

    void onItemsReplaced(List<FeedItem> items);

    void onItemsRefreshed(Collection<FeedItem> feedItems);

    void onActionSucceeded();

}
