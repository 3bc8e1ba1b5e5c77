/*
 * Relays feed change events from a session interactor to the FeedListener set held by the
 * subscription manager, which it reaches through the owning FeedLoaderCallback. Each of the three
 * overrides loops over that shared set and passes the same list to every listener unchanged.
 */
package app.binder2;

import java.util.List;

import app.interactor.SessionInteractor;
import app.model2.Feed;

class FeedDispatchListener extends SessionInteractor.EmptySessionListener {
    /**
     * Only used to reach subscriptionManager.feedListeners, read again on every event.
     */
    final FeedLoaderCallback loaderCallback;

    FeedDispatchListener(FeedLoaderCallback loaderCallback) {
        this.loaderCallback = loaderCallback;
    }

    @Override
    public void onFeedsUpdated(List<Feed> feeds) {
        for (SubscriptionManager.FeedListener listener : this.loaderCallback.subscriptionManager.feedListeners) {
            listener.onFeedsUpdated(feeds);
        }
    }

    @Override
    public void onFeedsAdded(List<Feed> added) {
        for (SubscriptionManager.FeedListener listener : this.loaderCallback.subscriptionManager.feedListeners) {
            listener.onFeedsAdded(added);
        }
    }

    @Override
    public void onFeedsRemoved(List<Feed> removed) {
        for (SubscriptionManager.FeedListener listener : this.loaderCallback.subscriptionManager.feedListeners) {
            listener.onFeedsRemoved(removed);
        }
    }
}
