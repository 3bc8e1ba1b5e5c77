/*
 * Contract for the search results presenter: a paged keyword search with optional filters, and
 * loading of a single binder feed entry for display.
 */
package binder.search;

import app.interactor.SearchInteractor;
import app.model2.Transaction;
import app.page.Presenter;

import java.util.List;

public interface SearchContract extends Presenter<SearchResultView, Void> {
    /**
     * loadMore false starts a new search; loadMore true fetches the next page of the current one.
     */
    void search(String keyword, String category, List<String> boardIds,
                List<String> creators, SearchInteractor.DateRange dateRange, boolean loadMore);

    /**
     * load binder feeds
     */
    void loadBinder(Transaction mTransaction);
}
