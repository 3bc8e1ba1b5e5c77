/*
 * Waits for a board flow to report an online change, then sets up feed loading for that board. It
 * creates a feed interactor and routes its events through FeedDispatchListener to the shared
 * listener set. It subscribes to all feeds and requests everything from offset 0. Results go to
 * the client callback through FeedForwardingCallback.
 */
package app.binder2;

import app.interactor.BoardFlowApi;
import app.interactor.ResultCallback;
import app.interactor.SessionInteractor;
import app.interactor.BinderFeedsInteractor;

import app.model2.Board;
import app.model2.Feed;

import java.util.List;

class FeedLoaderCallback extends BoardFlowApi.FlowChangeAdapterBase {
    final ResultCallback<List<Feed>> callback;
    final Board board;
    final SubscriptionManager subscriptionManager;

    FeedLoaderCallback(SubscriptionManager subscriptionManager, Board board, ResultCallback<List<Feed>> callback) {
        this.subscriptionManager = subscriptionManager;
        this.board = board;
        this.callback = callback;
    }

    @Override
    public void onOnlineChanged(boolean success) {
        SessionInteractor loader = new BinderFeedsInteractor();
        loader.attachBoard(board, new FeedDispatchListener(this));
        // Subscribing before the paged query lets later add, update and remove events reach the
        // dispatch listener.
        loader.subscribeAllFeeds(null);
        loader.getFeedsByPagination(0L, Integer.MAX_VALUE, null, new FeedForwardingCallback(this));
        // Storing the interactor under the board id lets fetchFeedsForUser query it directly next
        // time instead of starting another flow.
        subscriptionManager.feedLoaders.put(board.getId(), loader);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (this.callback != null) {
            this.callback.onError2(errorCode, errorMessage);
        }
    }
}
