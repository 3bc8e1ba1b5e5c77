package app.model2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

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
    /** The title the user gave the action; empty when none was given. */
    public String getCustomTitle() {
        return getStringProperty("custom_folder_name");
    }

    /** The title of the template the action was made from. */
    public String getDefaultTitle() {
        return getStringProperty("template_name");
    }

    /** When the action was completed; 0 while it is not. */
    public long getCompletedTime() {
        return getLongProperty("completed_time");
    }

    public String getSubtitle() {
        return getStringProperty("sub_title");
    }

    /** The name of the template the to-do was made from. */
    public String getTemplateName() {
        return getStringProperty("template_name");
    }

    public String getDescription() {
        return getNote();
    }

    /** True when the to-do is completed, as isCompleted. */
    public boolean isDone() {
        return isCompleted();
    }

    /** True when the to-do has a due time and it has passed. */
    public boolean isOverdue() {
        long due = getDueTime();
        return due != 0 && due < System.currentTimeMillis();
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

    /** The binder the to-do is in: a binder entity's object id is the binder's id. */
    public String getBinderId() {
        return objectId;
    }

    /** The binder's id, as getBinderId(). */
    public String getBoardId() {
        return getBinderId();
    }

    /** The binder the to-do is in. */
    public Board getBoard() {
        return new Board(objectId);
    }

    /** The current user's reminder, as getReminderTime(). */
    public long getRemindDate() {
        return getReminderTime();
    }

    /** The to-do's text: its note. */
    public String getText() {
        return getNote();
    }

    public int getType() {
        return getIntProperty("type");
    }

    public boolean isCancelled() {
        return getBooleanProperty("is_cancelled");
    }

    /** The status of the flow gate the to-do waits on. */
    public int getGateStatus() {
        return getIntProperty("gate_status");
    }

    /** The status of the flow step the to-do belongs to. */
    public int getStepStatus() {
        return getIntProperty("step_status");
    }

    /** The to-do's attachment folders, one per id in "todo_references". */
    public List<Folder> getAttachments() {
        List<Folder> folders = new ArrayList<>();
        for (String id : getStringListProperty("todo_references")) {
            folders.add(new Folder(objectId, id));
        }
        return folders;
    }

    /** The id of the document that the to-do is signed with; null when none is linked. */
    public String getLinkedDocument() {
        String id = getStringProperty("linked_document");
        return TextUtils.isEmpty(id) ? null : id;
    }

    public long getUpdatedTime() {
        return super.getLongProperty("updated_time");
    }
}
