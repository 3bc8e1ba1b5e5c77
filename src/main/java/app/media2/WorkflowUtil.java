package app.media2;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.model2.Board;
import app.model2.MilestoneConversionKt;
import app.model2.Transaction;
import app.model2.Workflow;
import app.model2.WorkflowMilestone;
import app.model2.WorkflowRole;
import app.model2.WorkflowStep;
import app.model2.Entity;
import app.model2.SignDocument;
import app.model2.Submission;
import app.model2.Todo;
import app.model2.User;
import app.model2.BoardCollaborator;

import app.interactor.MyProfileInteractorImpl;

import app.chat2.TransactionItemViews;

import steps.ui.TransactionStepViews;

import signing.FieldValueResolver;

import app.res.R;

/**
 * Helpers for Workflow and step permissions, ordering and due dates.
 */
public class WorkflowUtil {

    private static final String TAG = "WorkflowUtil";

    /**
     * Compares 2 steps by order number. E.g. 1.1 < 1.2 < 2 < 10.
     */
    private static int compareStepsByFloat(@NonNull WorkflowStep step1, @NonNull WorkflowStep step2) {
        // Float.compare orders by numeric value, so 1.1 sorts before 1.2 and 2 before 10.
        return Float.compare(step1.getOrderNumber(), step2.getOrderNumber());
    }

    /**
     * Compares 2 steps by order number, returning -1, 0 or 1.
     */
    private static int compareStepsBySign(@NonNull WorkflowStep step1, @NonNull WorkflowStep step2) {
        // Uses == and > directly, so steps with equal order numbers compare as 0.
        if (step1.getOrderNumber() == step2.getOrderNumber()) {
            return 0;
        } else if (step1.getOrderNumber() > step2.getOrderNumber()) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Compares 2 steps by order number.
     */
    private static int compareStepsByOrder(@NonNull WorkflowStep step1, @NonNull WorkflowStep step2) {
        return Float.compare(step1.getOrderNumber(), step2.getOrderNumber());
    }

    /**
     * Compare steps by order - in sign meaning i.e. 1 < 1.1 < 2 < 3.
     */
    private static int compareStepsByOrderSign(@NonNull WorkflowStep step1, @NonNull WorkflowStep step2) {
        if (step1.getOrderNumber() == step2.getOrderNumber()) {
            return 0;
        } else if (step1.getOrderNumber() > step2.getOrderNumber()) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Returns the next active step in a Workflow.
     *
     * @return next step or null if it is the last
     */
    @Nullable
    public static WorkflowStep getNextStep(@NonNull Workflow workflow, @NonNull WorkflowStep step) {

        List<WorkflowStep> stepList = workflow.getActiveSteps();
        // Sorts the list returned by getActiveSteps and then finds the step with indexOf, which
        // relies on equals. For orders 1, 1.1 and 2, passing step 1.1 (index 1) returns the step
        // with order 2.
        Collections.sort(stepList, WorkflowUtil::compareStepsByOrderSign);
        int stepIndex = stepList.indexOf(step);
        // Returns null when the step is not among the active steps or is already the last one.
        if (stepIndex != -1 && stepIndex < stepList.size() - 1) {
            stepIndex++;
            return stepList.get(stepIndex);
        }

        return null;
    }

    /**
     * Get the step index of given entity in sequential Workflow.
     *
     * @param entity should be a {@link Transaction} or {@link SignDocument} or {@link Todo}
     */
    public static int getStepIndex(Board binder, Entity entity) {
        if (binder == null) {
            return -1;
        }

        // Get the step index of trans in Sequential Workflow
        if (binder.isTypeOneHundred()) {
            Workflow workflow = binder.getLastWorkflow();
            if (workflow != null) {
                if (workflow.isProcessInParallel()) {
                    // A parallel workflow has no sequence, so every entity reports 0 instead of a
                    // position.
                    return 0;
                }

                List<WorkflowStep> stepList = workflow.getActiveSteps();
                Collections.sort(stepList, WorkflowUtil::compareStepsBySign);
                for (int i = 0; i < stepList.size(); i++) {
                    WorkflowStep target = stepList.get(i);
                    Entity baseObject = target.getBaseObject();
                    if (baseObject != null && baseObject.equals(entity)) {
                        // The position is 1-based: an entity that is the base object of the second
                        // step after sorting returns 2.
                        return i + 1;
                    }
                }
            }
        }

        return -1;
    }

    public static boolean canEditFlow(@NonNull Workflow workflow) {
        // The @NonNull annotation is not enforced at runtime, so null is still handled: it logs
        // and is treated as not editable.
        if (workflow == null) {
            Log.w(TAG, "allowUserToEdit: invalid flow!!");
            return false;
        }

        // Permission is judged on the Board that owns the workflow, looked up through the
        // workflow's object id.
        Board board = new Board(workflow.getObjectId());
        return canEditWithPermission(board);
    }

    /** Whether the user may edit the flow; no flow (null) cannot be edited. */
    public static boolean isEditable(Workflow workflow) {
        return workflow != null && canEditFlow(workflow);
    }

    public static boolean canEditStep(@NonNull WorkflowStep step) {
        if (step == null) {
            Log.w(TAG, "allowUserToEdit: invalid step!!");
            return false;
        }

        Board board = new Board(step.getObjectId());
        return canEditWithPermission(board);
    }

    private static boolean canEditWithPermission(@NonNull Board board) {

        // Edit access is granted if the current user owns the board, or
        // BinderActionUtil.isFeatureEnabled() is true, or the board reports isNotSupported() and
        // the current user is an org admin. The owner check runs first, so getOwner() must return
        // a value.
        boolean isOwner = board.getOwner().isMyself2();
        boolean isForTestingPurpose = BinderActionUtil.isFeatureEnabled();
        return isOwner || isForTestingPurpose || (board.isNotSupported()
                && MyProfileInteractorImpl.getInstance().getCurrentUser().isOrgAdmin());
    }

    /**
     * Count usage of the role fields in the active steps of the Workflow.
     *
     * @return If field is not used in the Workflow, it will still be in the map with value 0.
     */
    @NonNull
    public static Map<WorkflowRole, Integer> countFieldUsages(@NonNull Workflow workflow) {

        // Get all the field user ids,
        // Put it in map to track the flow roles and placeholders conveniently
        Map<String, WorkflowRole> fieldRoleMap = new ArrayMap();
        Map<String, Integer> fieldUsageMap = new ArrayMap();
        for (WorkflowRole fieldRole : workflow.getRoles()) {
            if (fieldRole.isRoleStringValueEmpty()) {
                String placeHolder = "${" + fieldRole.getRoleName() + "}";
                fieldRoleMap.put(placeHolder, fieldRole);
                fieldUsageMap.put(placeHolder, 0);
            }
        }

        for (WorkflowStep step : workflow.getActiveSteps()) {
            // Only steps in status 0 are counted; steps in any other status add nothing.
            if (step.getStatus() != 0) {
                // Ignore if step is not in 'none' status
                continue;
            }

            // A set, so a role used several times inside one step counts once for that step.
            Set<String> fields = new ArraySet(); // User Ids of the fields involved in the step

            int type = step.getType();
            Entity baseVo = step.getBaseObject();
            if (baseVo == null) {
                continue;
            }

            if (BinderActionUtil.isSupportedStepType(type)) {
                // Transaction
                Transaction trans = (Transaction) baseVo;
                List<Transaction.TransactionStep> transactionSteps = trans.getSteps();
                for (Transaction.TransactionStep transactionStep : transactionSteps) {
                    fields.add(transactionStep.getAssignee().getUserId());
                }
            } else if (type == 50) {
                // Sign
                SignDocument sign = (SignDocument) baseVo;
                List<Submission> signatures = sign.getSignees();
                for (Submission signature : signatures) {
                    fields.add(signature.getActor().getUserId());
                }
            } else if (type == 60) {
                // Todo
                Todo todo = (Todo) baseVo;
                User assignedTo = todo.getAssignee();
                if (assignedTo != null) {
                    fields.add(assignedTo.getUserId());
                }
            }

            // Update usage count
            for (String fieldKey : fields) {
                // Assignee ids that are not placeholder keys are ignored. If "${Buyer}" is an
                // assignee in two status-0 steps, its count becomes 2.
                Integer value = fieldUsageMap.get(fieldKey);
                if (value != null) {
                    fieldUsageMap.put(fieldKey, value + 1);
                }
            }
        }

        Map<WorkflowRole, Integer> fieldUsageMapToReturn = new ArrayMap<>(fieldUsageMap.size());
        for (String placeHolder : fieldUsageMap.keySet()) {
            fieldUsageMapToReturn.put(fieldRoleMap.get(placeHolder), fieldUsageMap.get(placeHolder));
        }

        return fieldUsageMapToReturn;
    }

    /**
     * Can add new step to the Workflow.
     */
    public static boolean canAddStepAfter(@NonNull Workflow workflow) {
        if (workflow == null) {
            Log.w(TAG, "canAddStepAfter: invalid flow!");
            return false;
        }
        int flowStatus = workflow.getStatus();
        Log.d(TAG, "canAddStepAfter: flowStatus={}", flowStatus);

        // New steps can be added only while the flow is editable and its status is 20 or lower.
        return canEditFlow(workflow) && flowStatus <= 20;
    }

    /**
     * Check if content like Transaction / Sign / Todo is in a status that allows editing.
     */
    public static boolean canEditContent(@NonNull Entity entity) {
        if (entity == null) {
            return false;
        }

        WorkflowStep step = null;
        boolean stepIsFinished = false;
        boolean actionBtnClicked = false;
        if (entity instanceof Transaction) {
            Transaction trans = (Transaction) entity;
            step = trans.getWorkflowStep();
            // Transactions of type 77 are never editable, whatever their workflow state.
            if (trans.getType() == 77) {
                return false;
            }

            // A pending Jumio action blocks editing both inside and outside a workflow.
            actionBtnClicked = TransactionItemViews.isJumioPending(trans);
            stepIsFinished = trans.isFinished();
        } else if (entity instanceof Todo) {
            Todo todo = (Todo) entity;
            step = todo.getWorkflowStep();
            stepIsFinished = todo.isCompleted();
        } else if (entity instanceof SignDocument) {
            SignDocument sign = (SignDocument) entity;
            step = sign.getWorkflowStep();
            stepIsFinished = sign.isCompleted();
        }

        Log.d(TAG, "canEditContent: actionBtnClicked={}", actionBtnClicked);

        Board board = new Board(entity.getObjectId());
        boolean isOwner = board.getOwner().isMyself2();

        // Entities of other classes leave the step null and stepIsFinished false, so they are
        // judged by the out-of-workflow rule.
        if (step != null) { // In Workflow
            Workflow workflow = new Workflow(step.getObjectId(), step.getWorkflow());
            int flowStatus = workflow.getStatus();
            int stepStatus = step.getStatus();
            Log.d(TAG, "canEditContent: flowStatus={}, stepStatus={}",
                    flowStatus, stepStatus);

            // Inside a workflow, the flow must be in status 10, the step in status 0 or 10, the
            // step editable and no action pending. Whether the entity itself is finished does not
            // matter here.
            return canEditStep(step)
                    && flowStatus == 10
                    && !actionBtnClicked
                    && (stepStatus == 0 || stepStatus == 10);
        } else {
            // Out of Workflow (Sign / Todo in Group)
            if (BinderActionUtil.canManageEntity(isOwner, entity)) {
                return !stepIsFinished && !actionBtnClicked;
            } else {
                return false;
            }
        }
    }

    /**
     * Allow to remove a step in the Workflow.
     */
    public static boolean canRemoveStep(@NonNull WorkflowStep step) {
        if (step == null) {
            Log.w(TAG, "canRemoveStep: invalid step!");
            return false;
        }

        if (canEditStep(step)) {
            // Check the constraints
            Workflow flow = new Workflow(step.getObjectId(), step.getWorkflow());
            int flowStatus = flow.getStatus();
            int stepStatus = step.getStatus();
            Log.d(TAG, "canRemoveStep: flowStatus={}, stepStatus={}", flowStatus, stepStatus);
            // The step status is only logged. Removal depends only on edit rights and a flow
            // status below 30.
            return flowStatus < 30;
        }

        return false;
    }

    /**
     * Allow to reopen a step in a Workflow or a stand alone entity
     *
     * @param entity to be reopened
     */
    public static boolean canReopenContent(@NonNull Entity entity) {

        if (entity == null) {
            return false;
        }

        boolean allow = true;
        WorkflowStep step = null;
        boolean stepIsFinished = false;
        if (entity instanceof Transaction) {
            Transaction trans = (Transaction) entity;
            step = trans.getWorkflowStep();
            // For transactions, "finished" here means status 30, not isFinished() as used in
            // canEditContent.
            stepIsFinished = trans.getStatus() == 30;

            // Type 0 transactions and the three types accepted by isTerminalAction can never be
            // reopened.
            if (trans.getType() == 78
                    || trans.getType() == 77
                    || trans.getType() == 75
                    || trans.getType() == 0) {
                allow = false;
            }
        } else if (entity instanceof Todo) {
            Todo todo = (Todo) entity;
            step = todo.getWorkflowStep();
            stepIsFinished = todo.isCompleted();
        } else if (entity instanceof SignDocument) {
            SignDocument sign = (SignDocument) entity;
            step = sign.getWorkflowStep();
            stepIsFinished = sign.isCompleted();
        }

        Board board = new Board(entity.getObjectId());
        boolean isOwner = board.getOwner().isMyself2();
        if (step != null) { // In Workflow
            Workflow workflow = new Workflow(step.getObjectId(), step.getWorkflow());
            int flowStatus = workflow.getStatus();
            int stepStatus = step.getStatus();
            Log.d(TAG, "canReopenContent: flowStatus={}, stepStatus={}",
                    flowStatus, stepStatus);
            // Inside a workflow, reopening needs management rights and step status 20. The
            // finished flag and the board's read-only state are not consulted on this path.
            return BinderActionUtil.canManageEntity(isOwner, entity)
                    && (stepStatus == 20) && allow;
        } else {
            // Out of Workflow (Such as Sign / Todo in Group)
            return stepIsFinished && BinderActionUtil.canManageEntity(isOwner, entity)
                    && allow && !board.isReadOnly();
        }
    }

    /**
     * Whether the step can be dragged to reorder it in the Workflow.
     */
    public static boolean canReorderStep(@NonNull Workflow workflow, @NonNull WorkflowStep step) {

        // The checks short-circuit, so a null workflow or step returns false before any status is
        // read. Only pending, unstarted steps in flows at status 10 or lower can be dragged.
        return workflow != null
                && workflow.getStatus() <= 10
                && step != null
                && step.isPending()
                && !step.isStarted();
    }

    /**
     * Get all participants of the Workflow
     */
    public static Set<String> getParticipantIds(@NonNull Workflow workflow) {

        Set<String> participants = new ArraySet<>();
        // Goes over getSteps() rather than only the active steps and collects pending assignees;
        // the set removes repeated user ids.
        for (WorkflowStep step : workflow.getSteps()) {
            List<BoardCollaborator> collaborators = step.getPendingAssignees();
            for (BoardCollaborator participant : collaborators) {
                participants.add(participant.getUserId());
            }
        }
        return participants;
    }

    /**
     * Get the first of the active steps by order number.
     *
     * @return step or null if there are no active steps.
     */
    public static WorkflowStep getFirstStep(@NonNull Workflow workflow) {
        List<WorkflowStep> stepList = workflow.getActiveSteps();
        // Sorting an empty list is harmless, so the empty check can come after the sort.
        Collections.sort(stepList, WorkflowUtil::compareStepsByFloat);

        if (stepList.isEmpty()) {
            return null;
        }

        return stepList.get(0);
    }

    @Nullable
    public static WorkflowRole findField(@Nullable Workflow workflow, @NonNull String userId) {

        if (workflow == null) {
            return null;
        }

        // Returns the first role whose user id matches; userId must be non-null because equals is
        // called on it.
        for (WorkflowRole role : workflow.getRoles()) {
            if (userId.equals(role.getUserId())) {
                return role;
            }
        }
        return null;
    }

    @NonNull
    public static String getFieldValue(@NonNull Context context, @Nullable Workflow workflow, @NonNull String userId) {

        final WorkflowRole role = findField(workflow, userId);
        if (role != null) {
            return role.getDisplayName();
        }

        // With no matching role, the localized fallback role name is shown instead.
        return context.getString(R.string.fallback_role_name);
    }

    /**
     * Get the due date from Workflow step
     */
    public static long getStepDueDate(@NonNull Workflow workflow, @NonNull WorkflowStep step) {

        long dueTime = 0l;
        if (workflow == null) {
            Log.w(TAG, "getStepDueDate: invalid workflow!");
            return dueTime;
        }

        int status = workflow.getStatus();
        // Unless both the workflow and the step are in status 10, the due date stays 0.
        if (status != 10
                || step.getStatus() != 10) {
            // Workflow in wrong state, return default value
            return dueTime;
        } else {
            if (BinderActionUtil.isSupportedStep(step)) {
                // Transaction
                if (step.getBaseObject() != null) {
                    Transaction transaction = (Transaction) step.getBaseObject();
                    dueTime = transaction.getDueDate();
                }
            } else if (step.getType() == 50) {
                // Sign
                if (step.getBaseObject() != null && step.getBaseObject() != null) {
                    SignDocument sign = (SignDocument) step.getBaseObject();
                    dueTime = sign.getDueDate();
                }
            } else if (step.getType() == 60) {
                // Todo
                if (step.getBaseObject() != null && step.getBaseObject() != null) {
                    Todo todo = (Todo) step.getBaseObject();
                    dueTime = todo.getDueTime();
                }
            }
        }

        return dueTime;
    }

    /**
     * Get the index of step among all active steps and the steps converted from Workflow milestones.
     */
    public static int getStepOrderIndex(@NonNull Workflow workflow, @NonNull WorkflowStep step) {

        // Milestones are converted to steps and merged with the active steps, so the index counts
        // both. With active steps at 1 and 3 and a milestone at 2, the step at 3 gets index 2.
        List<WorkflowStep> allSteps = new ArrayList<>(workflow.getActiveSteps());
        for (WorkflowMilestone milestone : workflow.getMilestones()) {
            WorkflowStep workflowStep = MilestoneConversionKt.toStep(milestone);
            allSteps.add(workflowStep);
        }
        Collections.sort(allSteps, WorkflowUtil::compareStepsByOrder);
        // Returns -1 when the step is not in the merged list.
        return allSteps.indexOf(step);
    }

    /**
     * Get earliest Due Date of the active steps of a Workflow.
     *
     * @return non-zero only if the Workflow status is 10.
     */
    public static long getEarliestDueDate(@NonNull Workflow workflow) {

        long earliestDueDate = 0l;
        int status = workflow.getStatus();
        if (status == 10) {
            List<WorkflowStep> steps = workflow.getActiveSteps();
            for (WorkflowStep step : steps) {
                long stepDueDate = getStepDueDate(workflow, step);
                // While the running value is 0, any result (including 0) replaces it; after that,
                // only a smaller non-zero date does. For dates 0, 500 and 300 the values go 0,
                // then 500, then 300.
                if (earliestDueDate == 0l
                        || (earliestDueDate > stepDueDate && stepDueDate != 0l)) {
                    earliestDueDate = stepDueDate;
                }
            }
        }

        return earliestDueDate;
    }

    /**
     * Whether the transaction's action code is 75, 77 or 78.
     */
    public static boolean isTerminalAction(@NonNull Transaction transaction) {
        // These are the same codes that canReopenContent refuses, apart from 0.
        switch (transaction.getType()) {
            case 78:
            case 75:
            case 77:
                return true;
            default:
                return false;
        }
    }

    public static boolean isFieldPlaceholder(@NonNull String string) {
        // Matches the "${RoleName}" keys built in countFieldUsages; the shortest match is "${}".
        return string.startsWith("${")
                && string.endsWith("}");
    }

    public static boolean isSystemFlow(@NonNull Workflow workflow) {
        // A flow counts as a system flow when its total step count is 200 or more.
        return workflow.getTotalStepsAll() >= 200;
    }

    public static boolean isStepYourTurn(@NonNull Workflow workflow, @NonNull WorkflowStep step) {

        boolean isYourTurn = false;
        if (workflow == null) {
            Log.w(TAG, "isStepYourTurn: invalid workflow!");
            return isYourTurn;
        }

        int status = workflow.getStatus();
        // Only a flow in status 10 with a step also in status 10 can be the user's turn.
        if (status != 10) {
            // Workflow in wrong state
            return false;
        } else if (step.getStatus() == 10) {
            if (BinderActionUtil.isSupportedStep(step)) {
                // Transaction
                if (step.getBaseObject() != null) {
                    Transaction transaction = (Transaction) step.getBaseObject();
                    // For a transaction, the result comes from
                    // TransactionItemViews.isFirstStepCompleted.
                    isYourTurn = TransactionItemViews.isFirstStepCompleted(transaction);
                }
            } else if (step.getType() == 50) {
                // Sign
                if (step.getBaseObject() != null) {
                    SignDocument sign = (SignDocument) step.getBaseObject();
                    // For a sign document, only the next pending signee is checked; with none, the
                    // result stays false.
                    Submission signature = sign.getNextPendingSignee();
                    if (signature != null) {
                        isYourTurn = FieldValueResolver.isMyTurn(signature);
                    }
                }
            } else if (step.getType() == 60) {
                // Todo
                if (step.getBaseObject() != null) {
                    Todo todo = (Todo) step.getBaseObject();
                    if (todo.getAssignee() != null) {
                        isYourTurn = TransactionStepViews.Companion.isAssigneeMe(todo.getAssignee());
                    }
                }
            }
        }

        return isYourTurn;
    }

    /**
     * Check if any active step of the Workflow is the current user's turn.
     */
    public static boolean hasActionableStep(@NonNull Workflow workflow) {

        int status = workflow.getStatus();
        if (status != 10) {
            // Workflow in wrong state
            return false;
        }

        boolean isMyTurn = false;
        for (WorkflowStep step : workflow.getActiveSteps()) {
            // Stops at the first step that is the user's turn; an empty step list returns false.
            isMyTurn = WorkflowUtil.isStepYourTurn(workflow, step);
            if (isMyTurn) {
                break;
            }
        }
        return isMyTurn;
    }
}
