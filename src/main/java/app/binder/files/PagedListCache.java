package app.binder.files;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.interactor.ResultCallback;
import app.interactor.SearchInteractor;

/**
 * Caches paged search results in pages of 50 and lets only one of refresh or load-more run at a
 * time. A request arriving during the other is marked pending and started when the running one
 * ends. Every waiting callback is notified exactly once.
 */
public final class PagedListCache {

    /**
     * The data source provider.
     */
    public interface PagerSource {
        SearchInteractor.AggregatedCriteria getPager();
    }

    /**
     * The result of a call to 'retrieve' or 'loadMore' call. [hasMore] indicates
     * whether there is more data to load.
     */
    public static final class Page {
        public final boolean hasMore;
        public final List<SearchInteractor.SearchItem> items;

        Page( List<SearchInteractor.SearchItem> items, boolean hasMore) {
            this.items = items;
            this.hasMore = hasMore;
        }
    }

    /**
     * offset counts the items fetched so far and is the start index of the next page.
     */
    private static class PageState {
        int offset = 0;
        boolean hasMore = false;
        final ArrayList<SearchInteractor.SearchItem> items = new ArrayList<>();

        void reset() {
            offset = 0;
            hasMore = false;
            items.clear();
        }
    }

    private final String tag;

    private boolean refreshPending = false;
    private boolean loadMorePending = false;
    private boolean refreshing = false;
    private boolean loadingMore = false;

    private final PageState cache = new PageState();

    /**
     * All the pending call back, will notify all of them, either 'success' or 'failed' signal.
     */
    private final ArrayList<ResultCallback<Page>> loadMoreCallbacks = new ArrayList<>();
    private final ArrayList<ResultCallback<Page>> refreshCallbacks = new ArrayList<>();

    private final PagerSource listener;
    private final SearchInteractor repository;
    private SearchInteractor.AggregatedCriteria pager;
    private final BaseEventFilter cacheCallback;

    public PagedListCache(SearchInteractor repositoryI, PagerSource listener, BaseEventFilter cacheCallback, String tag) {
        this.repository = repositoryI;
        this.listener = listener;
        this.cacheCallback = cacheCallback;
        this.pager = listener.getPager();
        this.tag = TextUtils.isEmpty(tag) ? PagedListCache.class.getSimpleName() : tag;
    }

    /**
     * Notifies the failure of the load more/ refresh call to all the call backs.
     */
    private void notifyFailure(ArrayList<ResultCallback<Page>> callbacks, int code, String message) {
        // Copies and clears before notifying, so a callback that asks again is queued for the next
        // round instead of this one.
        List<ResultCallback<Page>> callbacksCopy = new ArrayList<>(callbacks);
        callbacks.clear();

        for (ResultCallback<Page> callback : callbacksCopy) {
            callback.onError2(code, message);
        }
    }

    /**
     * Notifies the success of the load more/ refresh call to all the call backs.
     */
    private void notifySuccess(ArrayList<ResultCallback<Page>> callbacks, List<SearchInteractor.SearchItem> files, boolean hasMore) {
        List<ResultCallback<Page>> callbacksCopy = new ArrayList<>(callbacks);
        callbacks.clear();

        for (ResultCallback<Page> callback : callbacksCopy) {
            // Each callback gets its own copy, so later cache changes do not alter a page already
            // delivered.
            callback.onSuccess(new Page(new ArrayList<>(files), hasMore));
        }
    }

    /**
     * Load more data.
     */
    private void loadMore() {
        loadingMore = true;
        loadMorePending = false;

        // Only the start index moves here; the page size comes from the pager set up in refresh.
        pager.startIndex(cache.offset);
        Log.d(tag, "loadMore, start={}, count={}...", cache.offset, 50);

        repository.searchAggregated(pager, new ResultCallback<SearchInteractor.SearchResultPage>() {
            @Override
            public void onSuccess(SearchInteractor.SearchResultPage page) {
                // A false flag means clearCache ran meanwhile, so the stale result is dropped.
                if (!loadingMore) {
                    // already canceled..
                    Log.d(tag, "loadMore aborted!");
                    return;
                }

                // Advances by the page's reported count. For example, offset 50 plus 50 gives 100
                // with hasMore true, while a page of 37 ends paging.
                cache.offset += page.getTotalCount();
                cache.items.addAll(page.getItems());
                cache.hasMore = page.getTotalCount() >= 50;

                Log.d(tag, "loadMore completed, totalCount={}, hasMore={}",
                        cache.items.size(), cache.hasMore);
                loadingMore = false;

                // notify the callback that we already have the latest state of the cache.
                notifySuccess(loadMoreCallbacks, cache.items, cache.hasMore);

                // A retrieve that arrived during load-more runs only after the load-more callbacks
                // have their results.
                if (refreshPending) {
                    // start a refresh ...
                    PagedListCache.this.refresh();
                }
            }

            @Override
            public void onError2(int errCode, String message) {
                if (!loadingMore) {
                    Log.d(tag, "loadMore aborted!");
                    return;
                }

                Log.d(tag, "loadMore failed: code={}, msg={}", errCode, message);
                loadingMore = false;

                notifyFailure(loadMoreCallbacks, errCode, message);
                if (refreshPending) {
                    PagedListCache.this.refresh();
                }
            }
        });
    }

    /**
     * Refreshes the data.
     */
    private void refresh() {
        refreshing = true;
        refreshPending = false;
        // Builds into a fresh state, so the live cache stays untouched until the whole refresh
        // succeeds.
        final PageState state = new PageState();
        pager = listener.getPager().startIndex(state.offset).pageSize(50);

        ResultCallback<SearchInteractor.SearchResultPage> callback =  new ResultCallback<SearchInteractor.SearchResultPage>() {
            @Override
            public void onSuccess(SearchInteractor.SearchResultPage files) {
                if (!refreshing) {
                    // already canceled..
                    Log.d(tag, "refresh aborted!");
                    return;
                }

                state.offset += files.getTotalCount();
                state.items.addAll(files.getItems());
                state.hasMore = files.getTotalCount() >= 50;

                // Refetches as many items as the cache already held, so a refresh does not shrink
                // a scrolled list. For example, a cache offset of 150 yields pages at 0, 50 and
                // 100.
                if (state.hasMore && state.offset < cache.offset) {
                    // the cache has more data, continue loading ...
                    pager.startIndex(state.offset);
                    Log.d(tag, "refresh, start={}, count={}...", state.offset, 50);
                    // Reuses this callback for the next page, and refreshing stays true until the
                    // last page arrives.
                    repository.searchAggregated(pager, this);
                    return;
                }

                cache.offset = state.offset;
                cache.hasMore = state.hasMore;
                cache.items.clear();
                cache.items.addAll(state.items);

                Log.d(tag, "refresh completed, totalCount={}, hasMore={}",
                        cache.items.size(), cache.hasMore);
                refreshing = false;
                notifySuccess(refreshCallbacks, cache.items, cache.hasMore);
                if (cacheCallback != null) {
                    // Runs after every successful refresh, so register may be called more than
                    // once.
                    cacheCallback.register();
                }

                if (loadMorePending) {
                    PagedListCache.this.loadMore();
                }
            }

            @Override
            public void onError2(int errCode, String message) {
                if (!refreshing) {
                    // already canceled..
                    Log.d(tag, "refresh aborted!");
                    return;
                }
                Log.d(tag, "refresh failed: code={}, msg={}", errCode, message);
                refreshing = false;
                notifyFailure(refreshCallbacks, errCode, message);

                if (loadMorePending) {
                    PagedListCache.this.loadMore();
                }
            }
        };

        Log.d(tag, "refresh, start={}, count={}...", state.offset, 50);
        repository.searchAggregated(pager, callback);
    }

    /**
     * Cleanup cache, and all related resources.
     */
    public void clearCache() {
        // Pending callbacks are dropped without notice. In-flight requests then see the cleared
        // flags and discard their results.
        Log.d(tag, "cleanup...");
        loadMorePending = false;
        refreshPending = false;
        loadingMore = false;
        refreshing = false;

        // will not notify the change for all the existing call back..
        loadMoreCallbacks.clear();
        refreshCallbacks.clear();
        // clear cache
        cache.reset();
        pager.startIndex(0);

        // cleanup event listener
        if (cacheCallback != null) {
            cacheCallback.unregister();
        }
    }

    /**
     * Load more files.
     * @param callback the callback to get the result, refreshed file list, hasMore flag.
     */
    public void requestLoadMore(ResultCallback<Page> callback) {
        // A null callback still starts or joins a load.
        if (callback != null) {
            loadMoreCallbacks.add(callback);
        }

        if (loadingMore) {
            Log.d(tag, "loadMore, already in-progress, wait for results");
        } else if (refreshing) {
            Log.d(tag, "loadMore, refresh in-progress, mark pending");
            loadMorePending = true;
        } else {
            loadMore();
        }
    }

    /**
     * Retrieve the data. It returns the current cache state, hasMore flag.
     *
     * @param callback the callback to get the result, refreshed file list, hasMore flag.
     * @return the snapshot of the currently cached data.
     */
    public Page getPage(ResultCallback<Page> callback) {
        // The returned Page holds its own copy of the cache list, so later refreshes and
        // load-mores do not alter it.
        List<SearchInteractor.SearchItem> items = new ArrayList<>(cache.items);
        if (cacheCallback != null) {
            items = cacheCallback.filterItems(items);
        }
        Page page = new Page(items, cache.hasMore);
        Log.d(tag, "retrieve: cache count={}, hasMore={}", cache.items.size(), cache.hasMore);

        // always request for the latest data
        if (callback != null) {
            this.refreshCallbacks.add(callback);
        }

        // Every call starts or joins a refresh, even with a null callback.
        if (refreshing) {
            Log.d(tag, "retrieve, already in-progress, wait for results");
        } else if (loadingMore) {
            Log.d(tag, "retrieve, loadMore in-progress, mark pending");
            refreshPending = true;
        } else {
            refresh();
        }

        return page;
    }
}
