package steps.ui;

import app.model2.BoardCollaborator;
import app.model2.Transaction;

import java.util.List;

/**
 * Counts over a transaction's steps for the progress ring of a transaction row: the current
 * user's step, the order number that is pending first, the finished steps and the steps still
 * to finish before the user's own.
 */
public class TransactionSteps {

    /** The current user's first unfinished step, else the user's last step; null when none is the user's. */
    public static Transaction.TransactionStep findMyStep(Transaction transaction) {
        Transaction.TransactionStep mine = null;
        for (Transaction.TransactionStep step : steps(transaction)) {
            BoardCollaborator assignee = step.getAssignee();
            if (assignee == null || !assignee.isMyself2()) {
                continue;
            }
            if (!step.isDone() && (mine == null || mine.isDone() || step.getOrderNumber() < mine.getOrderNumber())) {
                mine = step;
            } else if (mine == null || (mine.isDone() && step.getOrderNumber() > mine.getOrderNumber())) {
                mine = step;
            }
        }
        return mine;
    }

    /** The lowest order number among unfinished steps; Integer.MIN_VALUE when every step is done. */
    public static int getFirstPendingOrderNum(Transaction transaction) {
        int first = Integer.MIN_VALUE;
        for (Transaction.TransactionStep step : steps(transaction)) {
            if (!step.isDone() && (first == Integer.MIN_VALUE || step.getOrderNumber() < first)) {
                first = step.getOrderNumber();
            }
        }
        return first;
    }

    public static int countDoneSteps(Transaction transaction) {
        int count = 0;
        for (Transaction.TransactionStep step : steps(transaction)) {
            if (step.isDone()) {
                count++;
            }
        }
        return count;
    }

    /** The unfinished steps ordered before the current user's step; 0 without a step of the user. */
    public static int countStepsBefore(Transaction transaction) {
        Transaction.TransactionStep mine = findMyStep(transaction);
        if (mine == null) {
            return 0;
        }
        int count = 0;
        for (Transaction.TransactionStep step : steps(transaction)) {
            if (!step.isDone() && step.getOrderNumber() < mine.getOrderNumber()) {
                count++;
            }
        }
        return count;
    }

    private static List<Transaction.TransactionStep> steps(Transaction transaction) {
        List<Transaction.TransactionStep> steps = transaction == null ? null : transaction.getSteps();
        return steps == null ? java.util.Collections.<Transaction.TransactionStep>emptyList() : steps;
    }
}
