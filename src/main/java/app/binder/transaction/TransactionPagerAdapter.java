/*
 * Feeds a view pager one FlowDetailFragment page per ActionStep, and keeps the steps sorted newest
 * first by timestamp. setTransactions replaces the list and sorts it. After notifyDataSetChanged,
 * getItemPosition makes the pager rebuild its pages from that sorted list.
 */
package app.binder.transaction;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.chat2.FlowDetailFragment;
import app.model2.ActionStep;
import androidx.fragment.app.Fragment;

public class TransactionPagerAdapter extends FragmentStatePagerAdapter {

    private List<ActionStep> transactions = new ArrayList<>();
    /**
     * Sorts by descending timestamp: for timestamps 5 and 3 it returns -1, so 5 comes first. Equal
     * timestamps compare as 0, so the stable sort keeps them in their input order.
     */
    private final Comparator<ActionStep> newestFirst = new Comparator<ActionStep>() {
        @Override
        public int compare(ActionStep ub1, ActionStep ub2) {
            long k1 = ub1.getTimestamp();
            long k2 = ub2.getTimestamp();

            if (k1 > k2) {
                return -1;
            } else if (k1 == k2) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    public TransactionPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return this.transactions.size();
    }

    @Override
    public Fragment getItem(int position) {
        return FlowDetailFragment.newInstance(transactions.get(position), false);
    }

    /**
     * An index outside the list, such as -1 or size(), gives null instead of throwing.
     */
    public ActionStep getTransaction(int position) {
        if (position >= 0 && position < this.transactions.size()) {
            return this.transactions.get(position);
        } else {
            return null;
        }
    }

    public void setTransactions(List<ActionStep> transactions) {
        // Keeps the caller's list itself and sorts it in place, so the caller's list ends up in
        // the same newest-first order.
        this.transactions = transactions;
        Collections.sort(this.transactions, newestFirst);
    }

    /**
     * A reload may reorder or change the list, so each page is made again from it.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

}
