/*
 * Keeps the session's list of subscription binders in step with the server and loads the "general"
 * card feeds posted in them. Server rows come in through parseItems and partitionChanges, and both
 * drop non-subscription binders. getBoardFeeds and getAllFeeds then serve feeds, but only when the
 * current group allows channel subscriptions. For a board with no feed store yet, fetchBoardFeed
 * loads the board once, builds a store when it comes online, and answers the first caller plus any
 * callers queued in the meantime; later calls query the cached store. Live feed changes from every
 * store go to the registered FeedListeners, and reset releases all loaders and stores.
 */
package app.binder2;

import androidx.collection.ArraySet;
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

import app.interactor.BinderFeedsInteractor;
import app.interactor.BoardCreator;
import app.interactor.BoardFlowApi;
import app.interactor.ResultCallback;
import app.interactor.SessionInteractor;
import app.model2.Board;
import app.model2.Feed;
import app.model2.Group2;
import app.model2.Note;
import app.model2.UserBinder;
import app.network.SdkClient;
import protocol.ResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public final class GeneralSubscriptionManager extends ObservableList<UserBinder> {
    private static final String TAG5 = "GeneralSubscriptionManager";
    /**
     * Board id to its loader. An entry is removed only when the load fails, so after a successful
     * load the loader stays here until reset, and while it is here fetchBoardFeed queues callers
     * instead of loading again.
     */
    Map<String, BoardFlowApi> pendingLoads = new HashMap<>();
    /**
     * Board id to the feed store created when that board came online; getBoardFeeds reads from
     * here before it falls back to a load.
     */
    Map<String, SessionInteractor> feedStores = new HashMap<>();
    /**
     * Callbacks from callers who asked for a board while its load was already pending; takeWaiting
     * empties a board's entry when the load answers.
     */
    private final Map<String, List<ResultCallback<List<Feed>>>> waitingCallbacks = new HashMap<>();

    /**
     * Receives live feed changes from the stores of all boards. The lists are forwarded
     * unfiltered, so listeners see every feed, not only general ones.
     */
    public interface FeedListener {
        void onAdded(List<Feed> adds);

        void onUpdated(List<Feed> updates);

        void onRemoved(List<Feed> removes);
    }

    /**
     * ArraySet keeps one entry per listener, so a listener added twice is still notified once per
     * event.
     */
    final Set<FeedListener> feedListeners = new ArraySet<>();

    public GeneralSubscriptionManager(SdkClient client) {
        super(client, client.getSessionId(), "subscription_boards");
    }

    @Override
    protected Collection<UserBinder> parseItems(Collection<ResponseData> data) {
        Collection<UserBinder> userBinders = new ArrayList<>();
        String id = null;
        for (ResponseData rd : data) {
            id = rd.getString("id");
            // Each row becomes a UserBinder built from the org id and the row's id; no other field
            // of the row is read here.
            UserBinder userBinder = new UserBinder(orgId, id);
            // Binders that are not subscriptions are never kept.
            if (!userBinder.isSubscription()) {
                continue; // skip
            }
            userBinders.add(userBinder);
        }
        return userBinders;
    }

    @Override
    protected void partitionChanges(Collection<ResponseData> values, Collection<UserBinder> adds, Collection<UserBinder> updates, Collection<UserBinder> removes) {
        String id = null;
        Iterator<UserBinder> itr = null;
        UserBinder ub = null;
        // Each change row is sorted by its operation. ADD and UPDATE both count as an update when
        // an equal binder is already in items and as an add otherwise; DELETE removes every equal
        // binder; any other operation is ignored. items is changed here directly, so the
        // collection already reflects the changes when the caller gets the three lists. For
        // example, an ADD for a binder already present lands in updates, not adds.
        for (ResponseData rd : values) {
            id = rd.getString("id");
            UserBinder userBinder = new UserBinder(orgId, id);
            if (!userBinder.isSubscription()) {
                continue; // skip
            }
            String op = rd.getString("operation");
            if ("ADD".equals(op) || "UPDATE".equals(op)) {
                if (items.contains(userBinder)) {
                    updates.add(userBinder);
                } else {
                    items.add(userBinder);
                    adds.add(userBinder);
                }
            } else if ("DELETE".equals(op)) {
                // Removing through the iterator avoids a ConcurrentModificationException, and the
                // loop does not stop at the first match, so every equal binder is removed and
                // reported.
                for (itr = items.iterator(); itr.hasNext(); ) {
                    ub = itr.next();
                    if (userBinder.equals(ub)) {
                        itr.remove();
                        removes.add(ub);
                    }
                }
            }
        }
    }

    /**
     * Returns a new list of the feeds that isGeneralFeed accepts, in input order; null input gives
     * an empty list, never null.
     */
    final List<Feed> filterGeneralFeeds(Collection<Feed> feeds) {
        List<Feed> generals = new ArrayList<>(3);
        if (feeds != null) {
            for (Feed feed : feeds) {
                if (isGeneralFeed(feed)) {
                    generals.add(feed);
                }
            }
        }
        return generals;
    }

    /**
     * Loads a board at most once while its loader is in pendingLoads. The first caller starts the
     * load, and any later non-null callback is queued in waitingCallbacks and answered together
     * with the first. A null callback that arrives while a load is pending is dropped.
     */
    private void fetchBoardFeed(final Board board,
                                final ResultCallback<List<Feed>> callback) {
        final String boardId = board.getId();

        BoardFlowApi loader = pendingLoads.get(boardId);
        if (loader == null) {
            loader = new BoardCreator();
            loader.addFlowChangeListener(new BoardFlowApi.FlowChangeAdapterBase() {

                // Runs when the board becomes available: a new store is attached, subscribed to
                // live changes and queried for all of its feeds at once.
                @Override
                public void onOnlineChanged(boolean withContent) {
                    SessionInteractor store = new BinderFeedsInteractor();
                    store.attachBoard(board, new SessionInteractor.EmptySessionListener() {

                        @Override
                        public void onFeedsUpdated(List<Feed> removes) {
                            // Live changes go to all current listeners and pass through no general
                            // filter.
                            for (Iterator<FeedListener> itr = feedListeners.iterator(); itr.hasNext(); ) {
                                FeedListener listener = itr.next();
                                listener.onUpdated(removes);
                            }
                        }

                        @Override
                        public void onFeedsAdded(List<Feed> adds) {
                            for (Iterator<FeedListener> itr = feedListeners.iterator(); itr.hasNext(); ) {
                                FeedListener listener = itr.next();
                                listener.onAdded(adds);
                            }
                        }

                        @Override
                        public void onFeedsRemoved(List<Feed> removes) {
                            for (Iterator<FeedListener> itr = feedListeners.iterator(); itr.hasNext(); ) {
                                FeedListener listener = itr.next();
                                listener.onRemoved(removes);
                            }
                        }
                    });

                    store.subscribeAllFeeds(null);

                    // fetch feeds
                    store.getFeedsByPagination(0L, Integer.MAX_VALUE, null, new ResultCallback<Collection<Feed>>() {

                        // The query uses offset 0 and a size of Integer.MAX_VALUE, which asks for
                        // every feed in one page. Each waiting caller gets its own freshly
                        // filtered list, so no two callers share a list.
                        @Override
                        public void onSuccess(Collection<Feed> feeds) {
                            if (callback != null) {
                                callback.onSuccess(filterGeneralFeeds(feeds));
                            }
                            for (ResultCallback<List<Feed>> cb : takeWaiting(boardId)) {
                                cb.onSuccess(filterGeneralFeeds(feeds));
                            }
                        }

                        @Override
                        public void onError2(int error, String message) {
                            if (callback != null) {
                                callback.onError2(error, message);
                            }
                            for (ResultCallback<List<Feed>> cb : takeWaiting(boardId)) {
                                cb.onError2(error, message);
                            }
                        }
                    });

                    // The store is cached only after the query has been started; from then on
                    // getBoardFeeds uses this store instead of loading.
                    feedStores.put(boardId, store);
                }

                @Override
                public void onError(int error, String message) {
                    // Dropping the failed loader lets the next request try the load again. The
                    // first caller and every queued one get the same error.
                    pendingLoads.remove(boardId);
                    if (callback != null) {
                        callback.onError2(error, message);
                    }
                    for (ResultCallback<List<Feed>> cb : takeWaiting(boardId)) {
                        cb.onError2(error, message);
                    }
                }
            });

            // load board
            loader.loadMeetResult(boardId, null);

            // Registering the loader makes later requests for the same board wait for this load
            // instead of starting a second one.
            pendingLoads.put(boardId, loader);
        } else if (callback != null) {
            List<ResultCallback<List<Feed>>> waiting = waitingCallbacks.get(boardId);
            if (waiting == null) {
                waiting = new ArrayList<>();
                waitingCallbacks.put(boardId, waiting);
            }
            waiting.add(callback);
        }
    }

    /** The callbacks that wait for this binder's load, taken off the waiting list. */
    private List<ResultCallback<List<Feed>>> takeWaiting(String boardId) {
        // remove both reads and clears the entry, so each queued callback is answered at most
        // once. An empty list is returned when none are queued, so callers can loop without a null
        // check.
        List<ResultCallback<List<Feed>>> waiting = waitingCallbacks.remove(boardId);
        return waiting != null ? waiting : new ArrayList<>();
    }

    /**
     * A feed is general when its board comment's rich text is a JSON object whose "card" object
     * has "type" equal to "general", as in {"card":{"type":"general"}}. A missing comment, empty
     * text, text that is not JSON or any other card type gives false; parse errors are logged and
     * swallowed.
     */
    private boolean isGeneralFeed(Feed feed) {
        if (feed == null || feed.getBoardComment() == null) return false;
        Note note = feed.getBoardComment();
        if (note != null) {
            String richText = note.getRichText();
            Log.d(TAG5, "isGeneralFeed: richText={}", richText);
            if (TextUtils.isEmpty(richText)) return false;
            try {
                JSONObject json = new JSONObject(richText);
                JSONObject card = json.optJSONObject("card");
                Log.d(TAG5, "parseGeneralFeed: card={}", card);
                if (card != null && "general".equals(card.optString("type"))) {
                    return true;
                }
            } catch (JSONException e) {
                Log.w(TAG5, "", e);
            }
        }
        return false;
    }

    /**
     * Answers with feeds only when the current group has channel subscriptions enabled; otherwise,
     * or with no current group, the callback gets an empty list. A cached store is queried again
     * on each call, so results reflect its current feeds. Without a store, a Board that carries
     * only the id is loaded through fetchBoardFeed.
     */
    public void getBoardFeeds(final UserBinder binder, final ResultCallback<List<Feed>> callback) {
        Group2 grp = MepCoreManager.getInstance().getSessionManager().getCurrentGroup();
        if (grp != null && grp.isChannelSubscriptionEnabled()) {
            SessionInteractor store = feedStores.get(binder.getBoardId());
            if (store != null) {
                // fetch feeds
                store.getFeedsByPagination(0L, Integer.MAX_VALUE, null, new ResultCallback<Collection<Feed>>() {

                    @Override
                    public void onSuccess(Collection<Feed> feeds) {
                        if (callback != null) {
                            callback.onSuccess(filterGeneralFeeds(feeds));
                        }
                    }

                    @Override
                    public void onError2(int error, String message) {
                        if (callback != null) {
                            callback.onError2(error, message);
                        }
                    }
                });
            } else {
                // create a temporary board to load
                String boardId = binder.getBoardId();
                Board board = new Board();
                board.setId(boardId);
                fetchBoardFeed(board, callback);
            }
        } else {
            if (callback != null) {
                callback.onSuccess(Collections.<Feed>emptyList());
            }
        }
    }

    public void getAllFeeds(final ResultCallback<List<Feed>> callback) {
        Group2 grp = MepCoreManager.getInstance().getSessionManager().getCurrentGroup();
        if (grp != null && grp.isChannelSubscriptionEnabled()) {
            List<UserBinder> binders = getItems();
            if (binders != null && !binders.isEmpty()) {
                // The latch is only a counter and is never awaited. Each binder's reply counts it
                // down, and the reply that reaches zero sends the collected list. Errors also
                // count down and are only logged, so failures never reach the caller, who gets a
                // success with whatever was gathered. For example, with three binders of which one
                // fails, the third reply takes the count from 1 to 0 and delivers the feeds of the
                // other two.
                final CountDownLatch latch = new CountDownLatch(binders.size());
                // Each round fills its own list with every binder's result and then hands it to
                // the caller.
                final List<Feed> generalFeeds = new ArrayList<>(3);
                for (UserBinder binder : binders) {
                    getBoardFeeds(binder, new ResultCallback<List<Feed>>() {
                        @Override
                        public void onSuccess(List<Feed> feeds) {
                            generalFeeds.addAll(feeds);
                            latch.countDown();
                            if (latch.getCount() == 0L) {
                                if (callback != null) {
                                    callback.onSuccess(generalFeeds);
                                }
                            }
                        }

                        @Override
                        public void onError2(int error, String message) {
                            Log.e(TAG5, "fetchFeeds: count={}, errorCode={}, message={}", latch.getCount(), error, message);
                            latch.countDown();
                            if (latch.getCount() == 0L) {
                                if (callback != null) {
                                    callback.onSuccess(generalFeeds);
                                }
                            }
                        }
                    });
                }
            } else if (callback != null) {
                // With no binders yet, an empty result is sent right away.
                callback.onSuccess(Collections.<Feed>emptyList());
            }
        } else {
            if (callback != null) {
                callback.onSuccess(Collections.<Feed>emptyList());
            }
        }
    }

    public void addListener(FeedListener listener) {
        this.feedListeners.add(listener);
    }

    public void removeListener(FeedListener listener) {
        this.feedListeners.remove(listener);
    }

    @Override
    protected void reset() {
        super.reset();

        // Loaders and stores are released before their maps are cleared. Queued callbacks are
        // discarded without being answered, and listeners are removed too, so callers must
        // register again after a reset.
        for (Map.Entry<String, BoardFlowApi> entry : pendingLoads.entrySet()) {
            BoardFlowApi loader = entry.getValue();
            loader.release();
        }
        pendingLoads.clear();
        waitingCallbacks.clear();

        for (Map.Entry<String, SessionInteractor> entry : feedStores.entrySet()) {
            SessionInteractor store = entry.getValue();
            store.release();
        }
        feedStores.clear();
        feedListeners.clear();
    }

    /** addListener for the feed listener, under the name the dashboard calls. */
    public void addFeedListener(FeedListener listener) {
        addListener(listener);
    }

    /**
     * Counterpart of addFeedListener; it delegates to removeListener.
     */
    public void removeFeedListener(FeedListener listener) {
        removeListener(listener);
    }
}
