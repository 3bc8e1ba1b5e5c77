/*
 * A presenter that reads transactions from the user manager, splits them into all, ongoing and
 * completed lists, and sends the view the list for the current tab mode. initialize stores the
 * starting transaction, derives the tab mode from it and registers as a listener on the manager;
 * cleanup removes that listener. Nothing is shown unless attachView has run before
 * loadTransactions. A deletion closes the view when it includes the selected transaction, and
 * otherwise reloads the list.
 */
package app.binder.transaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.binder2.CollectionListener;
import app.binder2.MepCoreManager;
import app.binder2.TransactionManager;
import app.model2.ActionStep;
import app.model2.Transaction;
import app.util.TransactionUtils;

public class TransactionPresenterImpl implements TransactionPresenter, CollectionListener<ActionStep> {

    /**
     * Null until initialize runs; while it is null, loadTransactions only shows and hides
     * progress.
     */
    private TransactionManager transactionManager;

    private TransactionListView view;
    /**
     * The starting transaction; only updateTabMode reads it.
     */
    private Transaction binderTransaction;
    private ActionStep selectedTransaction;
    // 1: all, 2: ongoing, 3: completed
    private int tabMode = 1;



    @Override
    public void setSelectedTransaction(ActionStep transaction) {
        this.selectedTransaction = transaction;
    }

    /**
     * Created and updated events are ignored; only deletions lead to a reload.
     */
    @Override
    public void onCreated(Collection<ActionStep> collection) {

    }

    @Override
    public void onUpdated(Collection<ActionStep> collection) {

    }

    /**
     * Removes this presenter as a listener. initialize is what adds it.
     */
    @Override
    public void cleanup() {
        if (transactionManager != null) {
            transactionManager.removeListener(this);
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void loadTransactions() {
        // Each return path that has a view pairs this showProgress with a hideProgress.
        if (view != null) {
            view.showProgress();
        }
        if (transactionManager == null) {
            if (view != null) {
                view.hideProgress();
            }
            return;
        }

        List<ActionStep> transactions = transactionManager.getItems();
        if(transactions == null) {
            if (view != null) {
                view.hideProgress();
            }
            return;
        }

        // Works on a copy, so the list returned by the manager is not changed by what follows.
        List<ActionStep> tempList = new ArrayList<>(transactions);

        List<ActionStep> all_completed_ongoing_list = new ArrayList<ActionStep>();
        List<ActionStep> ongoing_only_list = new ArrayList<ActionStep>();
        List<ActionStep> completed_only_list = new ArrayList<ActionStep>();

        TransactionUtils.partitionTransactions(tempList, all_completed_ongoing_list, ongoing_only_list, completed_only_list);
        // the first list is all of them: the completed and ongoing ones besides the active type-10 ones
        all_completed_ongoing_list.addAll(ongoing_only_list);
        // After these appends, tab 1 holds the first partition, then the ongoing entries, then the
        // completed ones; the pager adapter re-sorts them by timestamp anyway.
        all_completed_ongoing_list.addAll(completed_only_list);

        if (view != null) {
            // updateTabMode only ever stores 1, 2 or 3 in tabMode.
            switch (tabMode) {
                case 1:
                    view.showTransactions(all_completed_ongoing_list);
                    break;
                case 2:
                    view.showTransactions(ongoing_only_list);
                    break;
                case 3:
                    view.showTransactions(completed_only_list);
                    break;
            }

            view.hideProgress();
        }
    }

    @Override
    public void initialize(Transaction binderTransaction) {
        this.binderTransaction = binderTransaction;
        // The mode is set here, so a later loadTransactions picks the matching list.
        updateTabMode();

        // Each call to initialize adds this presenter as a listener again.
        transactionManager = MepCoreManager.getInstance().getUserManager();
        transactionManager.addListener(this);
    }

    /**
     * Completed gives 3. Active with status 10 gives 1 (all of them). Anything else gives 2. A null
     * transaction keeps the current mode.
     */
    private void updateTabMode() {
        if (binderTransaction != null) {
            if (binderTransaction.isFinished()) {
                tabMode = 3;
            } else if (binderTransaction.isActive() && binderTransaction.getStatus() == 10) {
                tabMode = 1;
            } else {
                tabMode = 2;
            }
        }
    }

    @Override
    public void attachView(TransactionListView view) {
        this.view = view;
    }

    @Override
    public void onDeleted(Collection<ActionStep> userBinderTransactions) {
        // A null collection skips the check and goes straight to the reload.
        if (userBinderTransactions != null) {
            // every deleted transaction is checked
            for (ActionStep transaction : userBinderTransactions) {
                // Matching uses ActionStep.equals, not the id pair the fragment compares. With no
                // view attached, a match is not acted on, the loop continues and the method ends
                // with a reload.
                if (selectedTransaction != null && selectedTransaction.equals(transaction)) {
                    if (view != null) {
                        view.close();
                        return;
                    }
                }
            }
        }

        loadTransactions();
    }
}
