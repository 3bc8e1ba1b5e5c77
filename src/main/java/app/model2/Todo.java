package app.model2;

import android.text.TextUtils;

/**
 * A to-do of a binder.
 */
public class Todo extends TaskEntity {

    public Todo() {
    }

    @Override
    public long getCreatedTime() {
        return getLongProperty("created_time");
    }

    @Override
    public long getDueTime() {
        return getLongProperty("due_date");
    }

    @Override
    public String getStatus() {
        return getStringProperty("status");
    }

    /** The flow step the to-do belongs to; null for a to-do outside a flow. */
    public WorkflowStep getWorkflowStep() {
        String stepId = getStringProperty("workflow_step");
        return TextUtils.isEmpty(stepId) ? null : new WorkflowStep(objectId, stepId);
    }

    public int getEditableEditorType() {
        return getIntProperty("editable_editor_type");
    }

    public int getCompletableEditorType() {
        return getIntProperty("completable_editor_type");
    }

    public int getPriority() {
        return getIntProperty("priority");
    }
}
