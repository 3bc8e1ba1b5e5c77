/*
 * Sorts ActionStep collections into groups, filters them by rules, finds the step the current user
 * must act on in a type-10 flow, and opens the detail screen for a step. categorizeTransactions
 * fills a new RelationState with group lists and counters. partitionTransactions makes the same
 * three-way split into collections the caller supplies.
 */
package app.util;

import app.actionitems.RelationState;
import app.binder.transaction.TransactionPagerFragment;
import app.filter.FilterRule;
import app.filter.RuleFilter;
import app.model2.ActionStep;
import app.model2.Transaction;
import app.model2.User;
import org.parceler.Parcels;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderTransactionVO;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class TransactionUtils {
    /**
     * Each step goes into exactly one of three groups: completed, active type-10, or other. It is
     * also added to the unread list when it is unread and not completed. Completed steps change no
     * counter.
     */
    public static RelationState categorizeTransactions(@NonNull Collection<ActionStep> transactions) {
        RelationState state = new RelationState();
        List<ActionStep> onlineSteps = new ArrayList<>();
        List<ActionStep> offlineSteps = new ArrayList<>();
        List<ActionStep> zoneSteps = new ArrayList<>();
        List<ActionStep> dueSteps = new ArrayList<>();

        for (ActionStep step : transactions) {
            if (step.isCompleted()) {
                zoneSteps.add(step);
            } else if (step.isActive() && step.getType() == 10) {
                onlineSteps.add(step);
                if (step.isUnread() && !step.isCompleted()) {
                    // For active type-10 steps, each unread one adds 1 to offlineCount and its
                    // unread count is added to totalCount. For example, an unread step with 3
                    // unread items adds 1 and 3.
                    state.offlineCount++;
                }
                state.totalCount += step.getUnreadCount();
            } else {
                offlineSteps.add(step);
                if (step.isUnread() && !step.isCompleted()) {
                    // For the remaining open steps, each unread one adds 1 to unreadCount and its
                    // unread count is added to onlineCount.
                    state.unreadCount++;
                }
                state.onlineCount += step.getUnreadCount();
            }
            if (step.isUnread() && !step.isCompleted()) {
                dueSteps.add(step);
            }
        }

        // allBinders is a new list in input order. The other groups are assigned as follows:
        // active type-10 to onlineBinders, other to offlineBinders, completed to recentBinders,
        // and unread to starredBinders.
        state.allBinders = new ArrayList<>(transactions);
        state.onlineBinders = onlineSteps;
        state.offlineBinders = offlineSteps;
        state.recentBinders = zoneSteps;
        state.starredBinders = dueSteps;
        return state;
    }

    /**
     * Appends to the given collections without clearing them. Inactive type-10 steps go to
     * offline, which matches categorizeTransactions.
     */
    public static void partitionTransactions(@NonNull Collection<ActionStep> input, @NonNull Collection<ActionStep> online,
                                             @NonNull Collection<ActionStep> offline, @NonNull Collection<ActionStep> zone) {
        for (ActionStep step : input) {
            if (step.isCompleted()) {
                zone.add(step);
            } else if (step.isActive()) {
                if (step.getType() == 10) {
                    online.add(step);
                } else {
                    offline.add(step);
                }
            } else {
                offline.add(step);
            }
        }
    }

    /**
     * Removes non-matching steps from input in place, so input must support iterator removal. A
     * null or empty rule list leaves it unchanged.
     */
    public static void filterByRules(@NonNull Collection<ActionStep> input, @Nullable List<FilterRule> rules) {
        if (rules != null && rules.size() > 0) {
            RuleFilter filter = new RuleFilter(rules);
            Iterator<ActionStep> iterator = input.iterator();
            while (iterator.hasNext()) {
                ActionStep step = iterator.next();
                if (!filter.matches(step)) {
                    iterator.remove();
                }
            }
        }
    }

    public static final Transaction.TransactionStep findAcceptedComment(ActionStep workflow) {
        if (workflow.getType() != 10) {
            return null;
        }
        Iterator<Transaction.TransactionStep> iterator = workflow.getSteps().iterator();
        Integer step = null;

        while (iterator.hasNext()) {
            Transaction.TransactionStep comment = iterator.next();
            // Because && binds tighter than ||, this reads as (status 100 and skipped) or
            // finished. Finished steps are always passed over, while skipped steps are passed over
            // only when the status is 100.
            if (workflow.getStatus() == 100 && comment.isSkipped() || comment.isFinished()) {
                continue;
            }

            int commentOrder = comment.getOrder();
            if (step == null) {
                step = commentOrder;
            } else if (commentOrder > step) {
                return null;
            }

            User commentUser = comment.getAssignee();
            if (commentUser != null && commentUser.isMyself2()) {
                return comment;
            }
        }
        return null;
    }

    /**
     * Copies the step into a view object and wraps it with Parceler under "BinderTransactionVO".
     * It then opens TransactionPagerFragment in the stack activity that
     * Navigator.getActivityClass(8) resolves.
     */
    public static void openTransactionDetail(@NonNull Context context, @NonNull ActionStep tx) {
        BinderTransactionVO vo = new BinderTransactionVO();
        vo.copyFrom(tx);
        Bundle args = new Bundle();
        args.putParcelable("BinderTransactionVO", Parcels.wrap(vo));
        UiUtils.startStackActivity(context, Navigator.getActivityClass(8), TransactionPagerFragment.class.getName(), args, TransactionPagerFragment.TAG);
    }
}
