package app.binder.transaction;

import java.util.List;

import app.model2.ActionStep;
import app.page.BaseView;

/**
 * View for TransactionPresenter. showTransactions can be called again on every reload.
 */
public interface TransactionListView extends BaseView {
    /**
     * Show the transactions in the pager
     *
     * @param transactions the transactions to show
     */
    void showTransactions(List<ActionStep> transactions);

    /**
     * Close the hosting activity
     */
    void close();
}
