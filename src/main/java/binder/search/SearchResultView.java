/*
 * View the search results presenter drives: it replaces or appends result pages, shows load
 * errors, and opens a found binder entry.
 */
package binder.search;

import app.interactor.SearchInteractor;
import app.model2.FeedEntry;
import app.page.BaseView;

import java.util.List;

public interface SearchResultView extends BaseView {

    /**
     * Called for a new search; addResults is called for continuation pages.
     */
    void setResults(List<SearchInteractor.SearchItem> items);

    void addResults(List<SearchInteractor.SearchItem> items);

    void showLoadError();

    void showBinder(FeedEntry feedEntry);

    void setKeyword(String keyword);

}
