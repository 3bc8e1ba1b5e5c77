/*
 * Marks the view type that PositionCommentPresenter drives.
 */
package pagecomment;

import app.action2.FeedView;

public interface PositionCommentView extends FeedView {
}
