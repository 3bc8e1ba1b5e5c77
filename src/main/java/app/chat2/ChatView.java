/*
 * Display contract the chat presenter pushes found actions and detail entries to.
 */
package app.chat2;

import app.model2.ActionStep;
import app.model2.FeedEntry;
import app.page.BaseView;

public interface ChatView extends BaseView {

    void showTransactionDetail(FeedEntry entry);

    void showTransaction(ActionStep action);
}
