package app.transactionlist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.model2.ActionStep;

import app.binder2.TransactionManager;
import app.binder2.MepCoreManager;
import app.binder2.CollectionListener;

import app.filter.FilterRule;

import app.util.TransactionUtils;

/**
 * Filters the manager's transactions and pushes the result to the view. It refreshes again on
 * every collection change.
 */
public class TransactionListPresenter
        implements
        TransactionPresenter, CollectionListener<ActionStep>
{

    private TransactionManager manager;
    private TransactionListView view;

    /**
     * The last filters used, reapplied when the collection changes.
     */
    List<FilterRule> filters;

    @Override
    public void onCreated(Collection<ActionStep> set) {
        refresh(filters);
    }

    @Override
    public void onUpdated(Collection<ActionStep> set) {
        refresh(filters);
    }

    @Override
    public void cleanup() {
        // Pairs with addListener in attachView. detachView only drops the view.
        if (manager != null) {
            manager.removeListener(this);
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void initialize(Void data) {
        // Must run before attachView or refresh, which use manager.
        this.manager = MepCoreManager.getInstance().getUserManager();
    }

    @Override
    public void refresh(List<FilterRule> filters) {
        this.filters = filters;
        List<ActionStep> all = manager.getItems();

        // Copied so the filtering works on a local list, not the manager's.
        List<ActionStep> allList = new ArrayList<ActionStep>(all);
        List<ActionStep> todayList = new ArrayList<ActionStep>();
        List<ActionStep> yesterdayList = new ArrayList<ActionStep>();
        List<ActionStep> earlierThanYesterdayList = new ArrayList<ActionStep>();

        if (filters != null && !filters.isEmpty()) {
            TransactionUtils.filterByRules(allList, filters);
        }

        // Splits the transactions into three lists (active approvals, other open ones, completed
        // ones); the view shows all the filtered transactions.
        TransactionUtils.partitionTransactions(allList, todayList, yesterdayList, earlierThanYesterdayList);

        // The view is null after detachView; the work still runs.
        if (view != null) {
            view.showItems(allList);
        }
    }

    @Override
    public void onDeleted(Collection<ActionStep> set) {
        refresh(filters);
    }

    @Override
    public void attachView(TransactionListView view) {
        this.view = view;
        this.manager.addListener(this);
        // The load uses the stored filters, which are null (unfiltered) until set.
        refresh(filters);
    }
}
