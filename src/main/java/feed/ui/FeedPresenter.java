/*
 * Feed presenter contract: a view-bound presenter initialized with a board id, plus one item
 * action.
 */
package feed.ui;

import app.page.Presenter;

public interface FeedPresenter extends Presenter<FeedView, String> {
    void submitAction(String baseObjectType, String baseObject);
}
