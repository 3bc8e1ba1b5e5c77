/*
 * Callback for batches of Feed items being added, updated or removed.
 */
package app.interactor

import app.model2.Feed

interface FeedListener {
    fun onFeedsAdded(feeds: List<Feed>)
    fun onFeedsUpdated(feeds: List<Feed>)
    fun onFeedsRemoved(feeds: List<Feed>)
}
