/*
 * Tracks the session's subscription binders under the "subscription_boards" key, skipping binders
 * BinderUtils reports as hidden, and loads their quick-link feeds. The first fetch for a binder
 * builds a BoardCreator flow. When that flow goes online, its FeedLoaderCallback creates,
 * subscribes and stores a feed interactor in feedLoaders. Later fetches reuse that interactor
 * directly. Feed events reach the feedListeners set through FeedDispatchListener. fetchAllFeeds
 * fans out over all subscriptions and merges the replies. reset releases every loader and drops
 * all listeners.
 */
package app.binder2;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import androidx.collection.ArraySet;

import org.json.JSONException;
import org.json.JSONObject;

import app.model2.Board;
import app.model2.Feed;
import app.model2.Group2;
import app.model2.Note;
import app.model2.UserBinder;

import app.interactor.BoardCreator;
import app.interactor.BoardFlowApi;
import app.interactor.ResultCallback;
import app.interactor.SessionInteractor;

import app.util.BinderUtils;

import app.network.SdkClient;
import protocol.ResponseData;

public final class SubscriptionManager extends ObservableList<UserBinder> {
    private static final String TAG = "SubscriptionManager";

    /**
     * Flows by board id, filled only by startFeedLoader and emptied only by reset, which releases
     * each one.
     */
    private Map<String, BoardFlowApi> cardLoaders = new HashMap<>();
    /**
     * Feed interactors by board id; package-private because FeedLoaderCallback fills it. An entry
     * here lets fetchFeedsForUser skip starting a flow.
     */
    Map<String, SessionInteractor> feedLoaders = new HashMap<>();
    /**
     * Shared with FeedDispatchListener, which iterates it on each feed event.
     */
    final Set<FeedListener> feedListeners = new ArraySet<>();

    public SubscriptionManager(SdkClient client) {
        super(client, client.getSessionId(), "subscription_boards");
    }

    @Override
    protected void reset() {
        // Base state is reset first. Each loader is released before its map is cleared, since
        // after clearing nothing here holds it.
        super.reset();
        for (Map.Entry<String, BoardFlowApi> e : cardLoaders.entrySet()) {
            e.getValue().release();
        }
        cardLoaders.clear();

        for (Map.Entry<String, SessionInteractor> e : feedLoaders.entrySet()) {
            e.getValue().release();
        }
        feedLoaders.clear();

        feedListeners.clear();
    }

    @Override
    protected Collection<UserBinder> parseItems(Collection<ResponseData> list) {
        Collection<UserBinder> items = new ArrayList<>();

        for (ResponseData data : list) {
            String id = data.getString("id");
            UserBinder bi = new UserBinder(orgId, id);

            // Hidden binders are dropped here and in partitionChanges, so they never enter items
            // or any change set.
            if(BinderUtils.isHidden(bi)) {
                continue;
            }

            items.add(bi);
        }
        return items;
    }

    @Override
    protected void partitionChanges(Collection<ResponseData> feed, Collection<UserBinder> created, Collection<UserBinder> updated, Collection<UserBinder> removed) {

        for (ResponseData data : feed) {
            String id = data.getString("id");
            UserBinder bi = new UserBinder(orgId, id);

            if(BinderUtils.isHidden(bi)) {
                continue;
            }

            String operation = data.getString("operation");
            // ADD and UPDATE are treated alike: a known binder is reported as updated, an unknown
            // one is appended and reported as created.
            if ("ADD".equals(operation) ||
                    "UPDATE".equals(operation)) {
                if (items.contains(bi)) {
                    updated.add(bi);
                } else {
                    items.add(bi);
                    created.add(bi);
                }
            } else if ("DELETE".equals(operation)) {
                // DELETE removes every held binder equal to this one; an unknown id changes
                // nothing.
                Iterator<UserBinder> it = items.iterator();
                while (it.hasNext()) {
                    UserBinder bb = it.next();
                    if (bi.equals(bb)) {
                        it.remove();
                        removed.add(bb);
                    }
                }
            }
        }
    }

    public void addListener(FeedListener listener) {
        feedListeners.add(listener);
    }

    public void removeListener(FeedListener listener) {
        feedListeners.remove(listener);
    }

    /**
     * Observe board's feed.
     */
    public interface FeedListener {
        /**
         * Feeds has been updated.
         *
         * @param feeds The updated feeds.
         */
        void onFeedsUpdated(List<Feed> feeds);

        /**
         * Feeds has been added.
         *
         * @param feeds The added feeds.
         */
        void onFeedsAdded(List<Feed> feeds);

        /**
         * Feeds has been removed.
         *
         * @param feeds The removed feeds.
         */
        void onFeedsRemoved(List<Feed> feeds);
    }

    /**
     * True only when the feed's board comment has rich text that parses as a JSON object whose
     * "card" object has type "quicklink". A null feed, null comment, empty text or missing card
     * all give false. Malformed JSON also gives false, after a warning is logged.
     */
    private boolean isQuickLink(Feed feed) {
        if (feed != null && feed.getBoardComment() != null) {
            Note comment = feed.getBoardComment();
            if (comment != null) {
                String richText = comment.getRichText();
                Log.d(TAG, "isQuickLink: richText={}", richText);
                if (!TextUtils.isEmpty(richText)) {
                    try {
                        JSONObject json = new JSONObject(richText);
                        JSONObject card = json.optJSONObject("card");
                        Log.d(TAG, "parseQuickLink: card={}", card);
                        if (card != null && "quicklink".equals(card.optString("type"))) {
                            return true;
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, "", e);
                    }

                }
            }
        }
        return false;
    }

    /**
     * Keeps input order; a null collection yields an empty list, never null.
     */
    final List<Feed> filterQuickLinks(Collection<Feed> feeds) {
        List<Feed> sfs = new ArrayList<>(3);
        if (feeds != null) {
            for (Feed i : feeds) {
                if (isQuickLink(i)) {
                    sfs.add(i);
                }
            }
        }
        return sfs;
    }

    /**
     * The result reaches the callback only after the flow reports online and the new interactor
     * answers, or directly through onError. The listener is added before the load starts, so an
     * event raised by the start is not missed.
     */
    private void startFeedLoader(Board board, ResultCallback<List<Feed>> callback) {
        BoardFlowApi loader2 = new BoardCreator();
        loader2.addFlowChangeListener(new FeedLoaderCallback(this, board, callback));
        loader2.loadMeetResult(board.getId(), null);
        // Stored so reset can release the flow later.
        this.cardLoaders.put(board.getId(), loader2);
    }

    /**
     * Fetch all board's feeds.
     *
     * @param callback The callback to receive the result.
     */

    public void fetchAllFeeds(ResultCallback<List<Feed>> callback) {
        // Feeds are fetched only when the current group has channel subscriptions enabled;
        // otherwise, as with no subscriptions, the callback gets an empty list at once.
        Group2 org = MepCoreManager.getInstance().getSessionManager().getCurrentGroup();
        if (org != null && org.isChannelSubscriptionEnabled()) {
            final List<UserBinder> subs = getItems();
            if (subs == null || subs.isEmpty()) {
                if (callback != null) {
                    callback.onSuccess(Collections.emptyList());
                }
            } else {
                // The latch serves as a counter of outstanding replies and is never awaited. Each
                // per-binder reply, success or error, counts down once, and the reply that brings
                // the count to zero delivers the merged list. With 3 subscriptions of which 1
                // fails, onSuccess still arrives with the other 2's feeds.
                final CountDownLatch latch = new CountDownLatch(subs.size());
                final List<Feed> results = new ArrayList<>(3);
                Log.d(TAG, "fetchFeeds(), subscriptions size={}", subs.size());
                for (UserBinder sub : subs) {
                    fetchFeedsForUser(sub, new ResultCallback<List<Feed>>() {
                        @Override
                        public void onSuccess(List<Feed> results1) {
                            Log.d(TAG, "fetchFeeds() onCompleted, feed size={}", results1.size());
                            results.addAll(results1);
                            latch.countDown();
                            if (latch.getCount() == 0) {
                                if (callback != null) {
                                    callback.onSuccess(results);
                                }
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorMsg) {
                            // Errors are only logged; the merged result is still delivered as a
                            // success.
                            Log.e(TAG, "fetchFeeds: count={}, errorCode={}, message={}", latch.getCount(), errorCode, errorMsg);
                            latch.countDown();
                            if (latch.getCount() == 0) {
                                if (callback != null) {
                                    callback.onSuccess(results);
                                }
                            }
                        }
                    });
                }
            }
        } else {
            if (callback != null) {
                callback.onSuccess(Collections.emptyList());
            }
        }
    }

    /**
     * Fetch board's feeds.
     *
     * @param binder   The board's binder object.
     * @param callback The callback to receive the result.
     */
    public void fetchFeedsForUser(UserBinder binder, ResultCallback<List<Feed>> callback) {
        Log.d(TAG, "fetchFeeds(), userBinder={}", binder);
        Group2 org = MepCoreManager.getInstance().getSessionManager().getCurrentGroup();
        if (org != null && org.isChannelSubscriptionEnabled()) {
            // Keyed by board id, matching the put in FeedLoaderCallback.
            SessionInteractor loader = this.feedLoaders.get(binder.getBoardId());
            if (loader != null) {
                // Re-queries everything from offset 0 and keeps only quick links, as the first
                // load does.
                loader.getFeedsByPagination(0L, Integer.MAX_VALUE, null, new ResultCallback<Collection<Feed>>() {
                    @Override
                    public void onSuccess(Collection<Feed> result) {
                        if (callback != null) callback.onSuccess(filterQuickLinks(result));
                    }

                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                        if (callback != null) callback.onError2(errorCode, errorMsg);
                    }
                });
            } else {
                // A bare Board holding only the id is enough to start the flow; the result then
                // arrives through FeedLoaderCallback and FeedForwardingCallback.
                Board board = new Board();
                board.setId(binder.getBoardId());
                startFeedLoader(board, callback);
            }
        } else {
            if (callback != null) {
                callback.onSuccess(Collections.emptyList());
            }
        }
    }

    /** addListener for the feed listener, under the name the dashboard calls. */
    public void addFeedListener(FeedListener listener) {
        addListener(listener);
    }

    public void removeFeedListener(FeedListener listener) {
        removeListener(listener);
    }
}
