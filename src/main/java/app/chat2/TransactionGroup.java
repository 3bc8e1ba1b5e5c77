package app.chat2;

import app.model2.BoardCollaborator;
import app.model2.Transaction;
import app.model2.User;

import steps.ui.TransactionStepViews;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps of a flow that share one order number, shown as one row; with binder info it is a
 * single-binder group that shows the binder's title and members.
 */
public class TransactionGroup {

    private final int order;
    private final Transaction.BinderInfo binder;
    private final List<Transaction.TransactionStep> steps;

    public TransactionGroup(int order, Transaction.BinderInfo binder, List<Transaction.TransactionStep> steps) {
        this.order = order;
        this.binder = binder;
        this.steps = steps != null ? steps : new ArrayList<>();
    }

    public int getOrder() {
        return order;
    }

    /** The group's position among the groups: its order number. */
    public int getIndex() {
        return order;
    }

    public List<Transaction.TransactionStep> getSteps() {
        return steps;
    }

    /** The lowest status of the group's steps, so a group counts as pending while any step is. */
    public int getStatus() {
        int status = Integer.MAX_VALUE;
        for (Transaction.TransactionStep step : steps) {
            status = Math.min(status, step.getStepStatus());
        }
        return steps.isEmpty() ? 0 : status;
    }

    /** The status code (20, 30, 40 ...) the row's label is chosen by, as getStatus(). */
    public int getStepCount() {
        return getStatus();
    }

    /** The first step's progress in percent (100 once its payment or upload is received). */
    public int getStatusCode() {
        return steps.isEmpty() ? 0 : steps.get(0).getProgress();
    }

    /** The assignee of the first step; null when the group has no step. */
    public BoardCollaborator getCollaborator() {
        return steps.isEmpty() ? null : steps.get(0).getAssignee();
    }

    public boolean isSingleBinder() {
        return binder != null;
    }

    public String getTitle() {
        return binder != null ? binder.getName() : null;
    }

    public List<User> getMembers() {
        return binder != null ? binder.getMembers() : new ArrayList<>();
    }

    public int getTotalCount() {
        return steps.size();
    }

    public int getCompletedCount() {
        int count = 0;
        for (Transaction.TransactionStep step : steps) {
            if (step.isDone()) {
                count++;
            }
        }
        return count;
    }

    public boolean isCompleted() {
        return !steps.isEmpty() && getCompletedCount() == steps.size();
    }

    /** True while no step of the group has started (every status is 0). */
    public boolean isWaiting() {
        for (Transaction.TransactionStep step : steps) {
            if (step.getStepStatus() != 0) {
                return false;
            }
        }
        return !steps.isEmpty();
    }

    /** My step in the group: the first one not done yet, else the first one; null when none is mine. */
    public Transaction.TransactionStep getStep() {
        Transaction.TransactionStep mine = null;
        for (Transaction.TransactionStep step : steps) {
            BoardCollaborator assignee = step.getAssignee();
            if (assignee != null && TransactionStepViews.isAssigneeMe(assignee)) {
                if (!step.isDone()) {
                    return step;
                }
                if (mine == null) {
                    mine = step;
                }
            }
        }
        return mine;
    }

    /** True when one of my steps in the group is not done yet. */
    public boolean isActionable() {
        Transaction.TransactionStep step = getStep();
        return step != null && !step.isDone();
    }

    /** The row is highlighted while it holds an action of mine. */
    public boolean isHighlighted() {
        return isActionable();
    }
}
