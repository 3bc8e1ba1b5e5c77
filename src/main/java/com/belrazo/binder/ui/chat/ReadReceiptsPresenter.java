/*
 * Read receipts presenter contract: initialized with a Board, it loads receipts for one feed.
 */
package com.belrazo.binder.ui.chat;

import app.model2.Board;
import app.model2.Feed;
import app.page.Presenter;

public interface ReadReceiptsPresenter extends Presenter<ReadReceiptsView, Board> {

    void loadReadReceipts(final Feed feed);
}
