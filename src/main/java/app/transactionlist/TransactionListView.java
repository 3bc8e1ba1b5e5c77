/*
 * Receives a filtered transaction list from the presenter for display.
 */
package app.transactionlist;

import app.page.BaseView;

import java.util.List;

import app.model2.ActionStep;

public interface TransactionListView extends BaseView {

    void showItems(List<ActionStep> transactions);
}
