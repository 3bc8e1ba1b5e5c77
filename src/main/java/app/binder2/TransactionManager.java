/*
 * Keeps the session's transaction steps under the "transaction_boards" key and answers queries
 * over them. Each response id names a binder whose transactions are pulled in, except confirmed
 * ones older than a cutoff fixed at construction. Change feeds add or update steps per binder; a
 * DELETE drops every step that binder owns. getValues ranks the values stored under a key by how
 * often they occur. getTransactions finds titled steps whose items match a keyword. Both can be
 * limited to confirmed or pending steps.
 */
package app.binder2;

import app.text.StringUtils;

import android.text.TextUtils;

import com.belrazo.util.Log;

import androidx.collection.ArraySet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.model2.ActionStep;
import app.model2.UserBinder;

import app.network.SdkClient;
import protocol.ResponseData;

public final class TransactionManager extends ObservableList<ActionStep> {
    private static final String TAG = "TransactionManager";

    public interface TransactionListener {
        void onChanged();
    }

    private interface TransactionFilter {
        boolean accept(ActionStep transaction);
    }

    /**
     * Pairs a value with an occurrence count; the constructor counts the first occurrence, so a
     * new Counted starts at 1.
     */
    private static class Counted<T> {
        T value;
        int count = 0;

        Counted(T value) {
            this.value = value;
            increment();
        }

        void increment() {
            this.count++;
        }
    }

    /**
     * Sorts by count, highest first (c2 before c1); Collections.sort is stable, so equal counts
     * keep first-seen order.
     */
    private final Comparator<Counted> countComparator = new Comparator<Counted>() {
        @Override
        public int compare(Counted c1, Counted c2) {
            return Integer.compare(c2.count, c1.count);
        }
    };
    private final TransactionFilter confirmedFilter = new TransactionFilter() {
        @Override
        public boolean accept(ActionStep i) {
            return i.isConfirmed();
        }
    };
    private final TransactionFilter pendingFilter = new TransactionFilter() {
        @Override
        public boolean accept(ActionStep i) {
            return !i.isConfirmed();
        }
    };
    /**
     * Thirty days before construction in milliseconds (30 × 24 × 3600 × 1000). It is never
     * recomputed, so it stays tied to when the manager was built.
     */
    private final long expiryCutoff = System.currentTimeMillis() - 30L * 24 * 3600 * 1000;
    private final ArraySet<TransactionListener> transactionListeners = new ArraySet<>();

    TransactionManager(SdkClient client) {
        super(client, client.getSessionId(), "transaction_boards");
    }

    /**
     * Counts each distinct value under key across the steps the filter accepts; a null filter
     * accepts all. Steps whose map lacks the key are skipped. Each lookup scans the counted list
     * linearly. Example: values A, B, A give A=2, B=1 and return [A, B].
     */
    private List<String> collectSortedValues(TransactionFilter filter, String key) {
        List<Counted<String>> values = new ArrayList<>(this.items.size());
        for (ActionStep t : this.items) {
            if (filter != null && !filter.accept(t)) {
                continue;
            }
            Map<String, String> mapping = t.getValueMap();
            if (mapping != null && mapping.containsKey(key)) {
                String value = mapping.get(key);
                Counted<String> cs = null;
                for (Counted<String> i : values) {
                    if (i.value.equals(value)) {
                        cs = i;
                        break;
                    }
                }
                if (cs == null) {
                    values.add(new Counted<>(value));
                } else {
                    cs.increment();
                }
            }
        }
        Collections.sort(values, countComparator);
        List<String> retVal = new ArrayList<>(values.size());
        for (Counted<String> i : values) {
            retVal.add(i.value);
        }
        return retVal;
    }

    /**
     * Only confirmed steps expire; a pending step is kept however old its timestamp.
     */
    private boolean isExpired(ActionStep t) {
        return t.isConfirmed() && this.expiryCutoff > t.getTimestamp();
    }

    /**
     * Skips steps the filter rejects or with an empty title (&& binds before ||). A step is added
     * once, at its first item that StringUtils.contains matches against the keyword.
     */
    private List<ActionStep> findMatchingTransactions(TransactionFilter filter, String keyword) {
        List<ActionStep> retVal = new ArrayList<>(this.items.size());
        for (ActionStep i : this.items) {
            if (filter != null && !filter.accept(i) || TextUtils.isEmpty(i.getTitle())) {
                continue;
            }
            for (String text : i.getItems()) {
                if (StringUtils.contains(text, keyword)) {
                    retVal.add(i);
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * Notifies each listener once and then forgets them all, so callers must add their listeners
     * again after a reset.
     */
    @Override
    protected void reset() {
        for (TransactionListener listener : this.transactionListeners) {
            listener.onChanged();
        }
        this.transactionListeners.clear();
    }

    @Override
    protected Collection<ActionStep> parseItems(Collection<ResponseData> responses) {
        Collection<ActionStep> items2 = new ArrayList<>();

        for (ResponseData data : responses) {
            String id = data.getString("id");
            UserBinder bi = new UserBinder(orgId, id);
            Collection<ActionStep> txns = bi.retrieveTransactions();
            // One transaction per binder is expected; other counts are only logged, and every
            // non-expired step is still kept.
            if (txns.size() != 1) {
                Log.w(TAG, "Unexpected transaction count={}", txns.size());
            }
            for (ActionStep t : txns) {
                if (!isExpired(t)) {
                    items2.add(t);
                }
            }
        }
        return items2;
    }

    @Override
    protected void partitionChanges(Collection<ResponseData> feed, Collection<ActionStep> created, Collection<ActionStep> updated, Collection<ActionStep> removed) {
        for (ResponseData data : feed) {
            String id = data.getString("id");
            UserBinder bi = new UserBinder(orgId, id);

            String operation = data.getString("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                Collection<ActionStep> txns = bi.retrieveTransactions();
                for (ActionStep t : txns) {
                    // A held step counts as updated even if it is now past the cutoff. Only new
                    // steps are checked, and an expired new step is dropped without being
                    // reported.
                    if (items.contains(t)) {
                        updated.add(t);
                    } else {
                        if (!isExpired(t)) {
                            items.add(t);
                            created.add(t);
                        }
                    }
                }
            } else if ("DELETE".equals(operation)) {
                // DELETE removes by owner: every held step whose owner equals this binder is
                // removed and reported.
                Iterator<ActionStep> it = items.iterator();
                while (it.hasNext()) {
                    ActionStep t = it.next();
                    if (bi.equals(t.getOwner())) {
                        it.remove();
                        removed.add(t);
                    }
                }
            }
        }
    }

    public void addListener(TransactionListener listener) {
        this.transactionListeners.add(listener);
    }

    public void removeListener(TransactionListener listener) {
        this.transactionListeners.remove(listener);
    }

    /**
     * A null flag means no filter, true means confirmed only, false means pending only.
     */
    public List<String> getValues(Boolean confirmed, String key) {
        return (confirmed == null)
                ? this.collectSortedValues(null, key)
                : this.collectSortedValues((confirmed ? confirmedFilter : pendingFilter), key);
    }

    public List<ActionStep> getTransactions(Boolean confirmed, String keyword) {
        return (confirmed == null)
                ? this.findMatchingTransactions(null, keyword)
                : this.findMatchingTransactions((confirmed ? confirmedFilter : pendingFilter), keyword);
    }

    /** All the user's transactions, as the subscription holds them. */
    public List<ActionStep> getActionSteps() {
        // Returns a copy, so changing the returned list does not change the held items.
        return new ArrayList<>(this.items);
    }
}
