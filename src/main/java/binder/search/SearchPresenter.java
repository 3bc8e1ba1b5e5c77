/*
 * Runs keyword searches through GlobalSearchInteractorImpl and pushes pages of results to an
 * attached SearchResultView; it can also load one feed entry for a transaction's binder. A search
 * with loadMore false starts a new request with a fresh random id and cancels the previous one.
 * loadMore calls reuse that criteria and set its page number from loadedCount. initialize must run
 * first because it creates the interactor, and results that arrive after detachView are dropped
 * because each view call checks for null.
 */
package binder.search;

import app.interactor.BoardFlowApi;
import app.interactor.BoardCreator;
import app.interactor.GlobalSearchInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.SearchInteractor;
import app.model2.BoardCollaborator;
import app.model2.FeedEntry;
import app.model2.Transaction;

import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

public class SearchPresenter implements SearchContract {

    private static final String TAG = "j";
    private SearchResultView view;

    private SearchInteractor searchManager;
    private String requestId;
    /**
     * Becomes the pageNumber of the next request; it is reset to 0 by a new search and grown in
     * onSearchResult.
     */
    private int loadedCount = 0;

    /**
     * Kept between calls so that loadMore requests reuse the id, category and filters of the
     * search they continue.
     */
    SearchInteractor.SearchCriteria searchRequest;

    @Override
    public void initialize(Void arg) {
        searchManager = new GlobalSearchInteractorImpl();
    }

    @Override
    public void attachView(SearchResultView view) {
        this.view = view;
    }

    @Override
    public void cleanup() {
        // The interactor is null until initialize runs, so cleanup does nothing before that.
        if (searchManager != null) {
            searchManager.cancel();
        }
    }

    @Override
    public void loadBinder(final Transaction mTransaction) {
        // A new BoardCreator is made for each call. Of the listener callbacks, only
        // onOnlineChanged does work: it looks up the entry for the transaction whatever the status
        // value is. The other callbacks only log.
        BoardFlowApi binderInteractor = new BoardCreator();
        binderInteractor.addFlowChangeListener(new BoardFlowApi.FlowChangeListener() {
            @Override
            public void onFlowChanged(BoardFlowApi.FlowHolder flowHolder) {
                Log.d(TAG, "onUserEnterBinder");
            }

            @Override
            public void onOnlineChanged(boolean status) {
                binderInteractor.findEntry(mTransaction, new ResultCallback<FeedEntry>() {
                    @Override
                    public void onSuccess(FeedEntry feedEntry) {
                        // Shows the entry only if one was found and a view is still attached;
                        // errors are ignored.
                        if (null != feedEntry && view != null) {
                            view.showBinder(feedEntry);
                        }
                    }

                    @Override
                    public void onError2(int i, String s) {

                    }
                });
            }

            @Override
            public void onLoadStarted() {
                Log.d(TAG, "onBinderUpToDate");
            }

            @Override
            public void onError(int i, String s) {
                Log.d(TAG, "onBinderUpToDateFailed");
            }

            @Override
            public void onRequestFailed(int i, String s) {
                Log.d(TAG, "onBinderLoadFailed");
            }

            @Override
            public void onFailure(int i, String s) {
                Log.d(TAG, "onBinderLoadError");
            }

            @Override
            public void onRefreshed() {
                Log.d(TAG, "onBinderUpdated");
            }

            @Override
            public void onCountChanged(int i) {
                Log.d(TAG, "onBaseObjectContentEdited");
            }

            @Override
            public void onSynced() {
                Log.d(TAG, "onBinderRSVPUpdated");
            }

            @Override
            public void onCancelled() {
                Log.d(TAG, "onBinderDeleted");
            }

            @Override
            public void onPaused() {
                Log.d(TAG, "onBinderRoutingStatusUpdated");
            }

            @Override
            public void onCollaboratorsRemoved(List<BoardCollaborator> list) {
                Log.d(TAG, "onBinderMembersDeleted");
            }

            @Override
            public void onCollaboratorsAdded(List<BoardCollaborator> list) {
                Log.d(TAG, "onBinderMembersCreated");
            }

            @Override
            public void onCollaboratorsUpdated(List<BoardCollaborator> list) {
                Log.d(TAG, "onBinderMembersUpdated");
            }

            @Override
            public void onCompleted() {
                Log.d(TAG, "onBinderThumbnailUpdated");
            }

            @Override
            public void onStarted() {
                Log.d(TAG, "onBinderSessionsUpdated");
            }

            @Override
            public void onCollaboratorUpdated(BoardCollaborator binderMember, long l) {
                Log.d(TAG, "onBinderMemberTyping");
            }
        });
        // Starts loading the binder after the listener is in place.
        binderInteractor.loadMeetResult(mTransaction.getBinderId(), null);
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void search(final String keyword, String category, List<String> boardIds,
                       List<String> creators, SearchInteractor.DateRange dateRange, final boolean loadMore) {
        // A new search cancels the pending request with the old id before replacing it, so late
        // results from the previous search are not delivered under the new one.
        if (!loadMore) {
            loadedCount = 0;

            searchManager.cancelRequest(requestId);
            requestId = UUID.randomUUID().toString();
            searchRequest = new SearchInteractor.SearchCriteria(requestId);
            searchRequest.category(category);
            if (view != null) {
                view.showProgress();
            }
        }

        // Covers a loadMore call made before any new search, when no criteria exists yet.
        if (searchRequest == null) {
            searchRequest = new SearchInteractor.SearchCriteria(requestId);
            searchRequest.category(category);
        }
        // always update keyword and page number
        searchRequest.keyword(keyword).pageNumber(loadedCount);
        // Continuation pages ask for 40 items and a new search asks for 60.
        if (loadMore) {
            searchRequest.pageSize(40);
        } else {
            searchRequest.pageSize(60);
        }
        putBoardIds(boardIds);

        putCreators(creators);

        // A null range leaves any range already on the reused criteria in place; a new search
        // starts with a fresh criteria that has no range.
        if (dateRange != null) {
            searchRequest.dateRange(dateRange);
        }

        searchManager.search(searchRequest, new ResultCallback<SearchInteractor.SearchResultPage>() {
            @Override
            public void onSuccess(SearchInteractor.SearchResultPage searchResultPage) {
                onSearchResult(searchResultPage, keyword, loadMore);
            }

            @Override
            public void onError2(int errorCode, String message) {
                onSearchError(loadMore);
                Log.e(TAG, "errorCode==" + errorCode + ",message=" + message);
            }
        });
    }

    /**
     * Joins the IDs with a comma after each one, so ["a", "b"] becomes "a,b," as the board_id
     * filter; a null or empty list adds no filter.
     */
    private void putBoardIds(List<String> boardIds) {
        if (boardIds != null && !boardIds.isEmpty()) {
            StringBuilder idBuilder = new StringBuilder();
            for (String id : boardIds) {
                idBuilder.append(id + ",");
            }
            searchRequest.filter("board_id", idBuilder.toString());
        }
    }

    /**
     * Builds the creator filter the same way, such as "u1,u2,".
     */
    private void putCreators(List<String> creators) {
        if (creators != null && !creators.isEmpty()) {
            StringBuilder usersBuilder = new StringBuilder();
            for (String user : creators) {
                usersBuilder.append(user + ",");
            }
            searchRequest.filter("creator", usersBuilder.toString());
        }
    }

    private void onSearchError(boolean loadMore) {
        if (null != view) {
            view.hideProgress();
            // A failed continuation page only hides progress; the error view is shown only for a
            // new search.
            if (!loadMore) {
                view.showLoadError();
            }
        }
    }

    private void onSearchResult(SearchInteractor.SearchResultPage searchResults, String keyword, boolean loadMore) {
        if (view != null) {
            view.hideProgress();

            if (null != searchResults) {
                List<SearchInteractor.SearchItem> result = searchResults.getItems();

                // Total count will be added up.
                int resultSize = result.size();
                // An empty page adds 0; otherwise the page's total count is added. For example,
                // loadedCount 0 with items returned and a total count of 120 becomes 120, which
                // the next loadMore call sends as pageNumber.
                loadedCount += (resultSize != 0) ? searchResults.getTotalCount() : resultSize;
                view.setKeyword(keyword);
                // Continuation pages are appended; a new search replaces the list.
                if (loadMore) {
                    view.addResults(result);
                } else {
                    view.setResults(result);
                }
            }
        }
    }
}
