/*
 * Presenter for the transaction screen; refresh re-filters transactions by the chosen rules.
 */
package app.transactionlist;

import app.page.Presenter;

import java.util.List;

import app.filter.FilterRule;

public interface TransactionPresenter extends Presenter<TransactionListView, Void> {

    void refresh(List<FilterRule> selection);
}
