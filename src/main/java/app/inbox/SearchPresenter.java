/*
 * Presenter for the search list that also handles item selection.
 */
package app.inbox;

import app.page.Presenter;

import app.model2.UserRelation;

public interface SearchPresenter extends Presenter<SearchListView, CountCallback> {
    void onItemSelected(UserRelation item);
}
