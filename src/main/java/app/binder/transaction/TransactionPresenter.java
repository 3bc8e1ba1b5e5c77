package app.binder.transaction;

import app.model2.ActionStep;
import app.model2.Transaction;
import app.page.Presenter;

/**
 * Presenter for the transaction pager. init receives the Transaction that decides which tab's list
 * is shown.
 */
public interface TransactionPresenter extends Presenter<TransactionListView, Transaction> {
    /**
     * Load the transactions
     */
    void loadTransactions();

    /** Hands in the transaction the pages start from (initialize). */
    default void init(Transaction transaction) {
        initialize(transaction);
    }

    /**
     * Indicate the selected transaction
     * @param transaction {@link ActionStep}
     */
    void setSelectedTransaction(ActionStep transaction);

}
