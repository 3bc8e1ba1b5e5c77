/*
 * Passes a paged feed query result on to the client callback held by the loader callback. On
 * success the subscription manager first narrows the feeds to quick links; errors pass through as
 * they are. Nothing is sent when that callback is null.
 */
package app.binder2;

import java.util.Collection;

import app.interactor.ResultCallback;
import app.model2.Feed;

class FeedForwardingCallback implements ResultCallback<Collection<Feed>> {
    final FeedLoaderCallback loaderCallback;

    FeedForwardingCallback(FeedLoaderCallback loaderCallback) {
        this.loaderCallback = loaderCallback;
    }

    @Override
    public void onSuccess(Collection<Feed> feeds) {
        if (this.loaderCallback.callback != null) {
            // filterQuickLinks keeps input order and turns a null collection into an empty list.
            this.loaderCallback.callback.onSuccess(loaderCallback.subscriptionManager.filterQuickLinks(feeds));
        }
    }

    @Override
    public void onError2(int errorCode, String errorMessage) {
        if (this.loaderCallback.callback != null) {
            this.loaderCallback.callback.onError2(errorCode, errorMessage);
        }
    }
}
