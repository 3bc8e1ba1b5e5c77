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

    /** The to-do's title: its name. */
    public String getTitle() {
        return getName();
    }

    /** The to-do's description: its note. */
    public String getDescription() {
        return getNote();
    }

    /** The due date, as getDueTime(). */
    public long getDueDate() {
        return getDueTime();
    }

    /** Who may edit the to-do, as getEditableEditorType(). */
    public int getEditableControl() {
        return getEditableEditorType();
    }

    /** Who may complete the to-do, as getCompletableEditorType(). */
    public int getCompletableControl() {
        return getCompletableEditorType();
    }

    /** The current user's reminder, as getMyReminderTime(). */
    public long getReminderTime() {
        return getMyReminderTime();
    }

    public boolean isDeleted() {
        return getBooleanProperty("is_deleted");
    }
}
