/*
 * Renders a transaction's step progress into a header view. refresh groups steps into
 * TransactionGroup cells, binds one item view per cell into container, and sets the status text
 * and progress counts. updateActionState then uses the step chosen during binding to set up the
 * action area. Counting depends on the group style: style 1 lists the first group's steps one by
 * one, while other styles look for the first order holding a cell with status below 20. The
 * visibility hooks and getActionHandler return fixed values here, and lastSelectedId makes a
 * switch to another bound step clear AppContext's cached items.
 */
package app.chat2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import app.action2.FeedItemHolder;
import app.interactor.AppContext;
import app.meet2.TransactionAdapter;
import app.model2.Transaction;
import app.res.R;
import theme.ColorUtils;

import com.belrazo.binder.ui.action.AssigneeItemFactory;
import com.belrazo.binder.ui.widget.TransactionProgressView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TransactionProgressHolder extends TransactionAdapter {
    /**
     * Empty until a step is first bound for action, so the first binding never clears the cache.
     */
    private String lastSelectedId = "";

    public TransactionProgressHolder(Context context, View root,
                                     FeedItemHolder.ItemActionListener itemAction,
                                     TransactionAdapter.Listener listener,
                                     boolean startedFromTag) {
        super(context, root, itemAction, listener, startedFromTag);
    }

    protected boolean isExternalVisible() {
        return false;
    }

    protected boolean isTeamVisible() {
        return false;
    }

    public boolean isGroupingEnabled() {
        return true;
    }

    @Override
    public void refresh() {
        // State 100 shows the unavailable view and skips everything else, including
        // updateActionState.
        if (transaction.getState() == 100) {
            showUnavailable();
            return;
        }

        final List<Transaction.TransactionStep> members = ((Transaction)transaction).getSteps();
        final List<TransactionGroup> cells = TransactionItemViews.groupByBinder(
                ((Transaction)transaction).getGroups(), members, isGroupingEnabled());
        final int style = TransactionItemViews.getGroupType(cells);
        int pendingCount = 0;
        Transaction.TransactionStep selectedStep = null;
        TransactionProgressView.Status status = TransactionProgressView.Status.PROGRESS;
        int decision = transaction.getStatus();
        // Status 50 and 40 both mean canceled, 30 means done, and any other value keeps PROGRESS.
        if (decision == 50) {
            status = TransactionProgressView.Status.CANCEL;
        } else if (decision == 40) {
            status = TransactionProgressView.Status.CANCEL;
        } else if (decision == 30) {
            status = TransactionProgressView.Status.DONE;
        }
        int progress = 0;
        if (container != null) {
            container.removeAllViews();
        }
        // With null or empty cells, the container is emptied but the status text, progress view
        // and action area are left unchanged.
        if (cells != null && !cells.isEmpty()) {
            int start = 0;
            int pos = Integer.MIN_VALUE;
            int gap = Integer.MIN_VALUE;
            int currentGroup = 0;
            if (style == 1) {
                // Single group: every step of the first group is shown as its own item
                List<TransactionGroup> tmp = new ArrayList<>();
                TransactionGroup c = cells.get(0);
                for (Transaction.TransactionStep m : c.getSteps()) {
                    tmp.add(new TransactionGroup(c.getOrder(), null, Arrays.asList(m)));
                }
                for (TransactionGroup e : tmp) {
                    TransactionItemViews.bindTransactionItem(context, container, transaction, e,
                            c.getOrder(), 0, progress, style, getActionHandler(), listener);
                    // A wrapped step counts when its status is 20 or more. For example, steps with
                    // statuses 30, 20 and 10 give pendingCount 2 and progress 3, shown as "2/3".
                    if (e.getStatus() >= 20) {
                        pendingCount++;
                    }
                    // The first actionable step is chosen, and a later actionable one replaces it
                    // while the chosen step's status is 20, 30 or 40.
                    if (e.isActionable() && (selectedStep == null || selectedStep.getStepStatus() == 20
                            || selectedStep.getStepStatus() == 30
                            || selectedStep.getStepStatus() == 40)) {
                        selectedStep = e.getStep();
                    }
                }
                progress = tmp.size();
            } else {
                for (TransactionGroup cell : cells) {
                    // gap becomes the order of the first cell with status below 20. Later cells
                    // can only set the same value again.
                    if (cell.getStatus() < 20 &&
                            (gap == Integer.MIN_VALUE || gap == cell.getOrder())) {
                        gap = cell.getOrder();
                    }
                    // start numbers each run of equal orders from 1, and currentGroup takes that
                    // number for the gap order.
                    if (cell.getOrder() != pos) {
                        start++;
                        pos = cell.getOrder();
                    }
                    if (cell.getOrder() == gap) {
                        currentGroup = start;
                    }
                    if (cell.isActionable() && (selectedStep == null || selectedStep.getStepStatus() == 20
                            || selectedStep.getStepStatus() == 30
                            || selectedStep.getStepStatus() == 40)) {
                        selectedStep = cell.getStep();
                    }
                }
                pos = Integer.MIN_VALUE;
                start = 0;
                // For example, orders 1, 1, 2, 3 with statuses 30, 30, 10, 0 give gap 2 and
                // currentGroup 2, so pendingCount is 1 and progress is 4. When no cell is below
                // 20, currentGroup stays 0 and all cells count.
                pendingCount = currentGroup == 0 ? cells.size() : currentGroup - 1;
                progress = cells.size();
                if (status == TransactionProgressView.Status.DONE) {
                    pendingCount = cells.size();
                }

                for (TransactionGroup cell : cells) {
                    if (cell.getOrder() != pos) {
                        start++;
                        pos = cell.getOrder();
                    }
                    // This second pass passes gap and currentGroup where the style-1 branch passes
                    // the group's order and progress.
                    TransactionItemViews.bindTransactionItem(context, container, transaction, cell,
                            gap, start, currentGroup, style, getActionHandler(), listener);
                }
            }

            if (status == TransactionProgressView.Status.CANCEL) {
                statusText.setText(context.getString(R.string.status_canceled));
                statusText.setTextColor(context.getResources().getColor(R.color.status_canceled));
            } else if (status == TransactionProgressView.Status.DONE) {
                statusText.setText(context.getString(R.string.status_completed));
                statusText.setTextColor(context.getResources().getColor(R.color.status_completed));
            } else if (isExternalVisible()) {
                statusText.setText(context.getString(R.string.status_canceled));
                statusText.setTextColor(context.getResources().getColor(R.color.status_canceled));
            } else if (isTeamVisible()) {
                statusText.setText(context.getString(R.string.status_team));
                statusText.setTextColor(ColorUtils.getThemeColor(statusText, R.attr.status_text));
            } else {
                statusText.setTextColor(ColorUtils.getThemeColor(statusText, R.attr.status_text));
                statusText.setText(pendingCount + "/" + progress);
            }
            progressView.setMaxNum(progress);
            progressView.setProgressNum(pendingCount);
            progressView.setStartAngle(-90);
            progressView.setStatus(status);
            updateActionState(decision, selectedStep);
        }
    }

    protected void updateActionState(int decision, Transaction.TransactionStep assignee) {
        // The action area and footer are hidden first; each branch below shows only what its state
        // needs.
        actionLayout.setVisibility(View.GONE);
        if (footerView != null)
            footerView.setVisibility(View.GONE);
        if (transaction.isActive() && assignee != null) {
            // Step status 10, or an action still pending in ProcessingManager, shows the running
            // action view and sets readyToAct.
            if (assignee.getStepStatus() == 10 ||
                    ProcessingManager.getInstance().hasPendingAction(transaction, assignee)) {
                actionLayout.setVisibility(View.VISIBLE);
                actionView.setVisibility(View.VISIBLE);
                actionView.start();
                readyToAct = true;
                hintView.setVisibility(View.GONE);
            } else if (assignee.getStepStatus() == 0 ||
                    assignee.getStepStatus() == 50) {
                // Binding a step whose id differs from the last bound one clears AppContext's
                // cached items first.
                if (!TextUtils.isEmpty(lastSelectedId) &&
                        !TextUtils.equals(lastSelectedId, assignee.getId())) {
                    AppContext.getInstance().getCachedItems().clear();
                }
                lastSelectedId = assignee.getId();
                actionLayout.setVisibility(View.VISIBLE);
                actionView.setVisibility(View.GONE);
                readyToAct = false;
                // The step action is bound as enabled only when the transaction decision is 10.
                bindStepAction(transaction, assignee, decision == 10);
            } else {
                actionLayout.setVisibility(View.GONE);
            }
        } else if (transaction.getActionType() == 77) {
            List<Transaction.TransactionStep> members = ((Transaction) transaction).getSteps();
            if (assignee != null && members.size() > 1 && members.get(0).getSequence() == assignee.getSequence()) {
                if (decision != 10) {
                    actionLayout.setVisibility(View.GONE);
                } else if (assignee.getStepStatus() == 10 || ProcessingManager.getInstance().hasPendingAction(transaction, assignee)) {
                    actionLayout.setVisibility(View.VISIBLE);
                    actionView.setVisibility(View.VISIBLE);
                    actionView.start();
                    readyToAct = true;
                    hintView.setVisibility(View.GONE);
                } else if (assignee.getStepStatus() == 0 ||
                        assignee.getStepStatus() == 50 ||
                        assignee.getStepStatus() == 20) {
                    actionLayout.setVisibility(View.VISIBLE);
                    actionView.setVisibility(View.GONE);
                    readyToAct = false;
                    // In this branch, step status 20 is also bound, and it is always bound as
                    // enabled.
                    bindStepAction(transaction, assignee, true);
                }
            }
        }
    }

    protected AssigneeItemFactory getActionHandler() {
        // Item binding receives a null handler unless a subclass overrides this.
        return null;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }
}
