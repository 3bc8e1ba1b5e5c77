/*
 * Abstract base for task-like entities. Name, note, flags, reminder time and sequence are read
 * from Entity properties on each call. Assignee, creator and feed are small wrapper objects cached
 * in fields and rebuilt only when the id they refer to changes. Subclasses supply the created
 * time, due time and status.
 */
package app.model2;

import android.text.TextUtils;

import java.util.Objects;

public abstract class TaskEntity extends Entity {
    /**
     * Holds the Feed that getFeed returns; it is protected, so subclasses see the same cached
     * object.
     */
    protected Feed group;

    private BoardCollaborator creator;
    private BoardCollaborator assignee;

    /**
     * Returns the cached BoardCollaborator while its id still equals the assignee property. A new
     * id builds a fresh one carrying this entity's object id, and an empty value clears the field
     * to null. Example: reading u1 twice returns the same object, and a later u2 replaces it.
     */
    public BoardCollaborator getAssignee() {
        String value = getStringProperty("assignee");
        if (!TextUtils.isEmpty(value)) {
            if (this.assignee == null || !Objects.equals(this.assignee.getId(), value)) {
                this.assignee = new BoardCollaborator();
                this.assignee.setId(value);
                this.assignee.setObjectId(this.objectId);
            }
        } else {
            this.assignee = null;
        }
        return assignee;
    }

    /**
     * The feed the task was posted with, kept in group by the same caching rule as getAssignee,
     * keyed by "feed".
     */
    public Feed getFeed() {
        String value = getStringProperty("feed");
        if (!TextUtils.isEmpty(value)) {
            if (this.group == null || !Objects.equals(this.group.getId(), value)) {
                this.group = new Feed();
                this.group.setId(value);
                this.group.setObjectId(this.objectId);
            }
        } else {
            this.group = null;
        }
        return group;
    }

    public abstract long getCreatedTime();

    /**
     * Same id-keyed caching as getAssignee, applied to the creator property.
     */
    public BoardCollaborator getCreator() {
        String value = super.getStringProperty("creator");
        if (!TextUtils.isEmpty(value)) {
            if (this.creator == null || !Objects.equals(value, this.creator.getId())) {
                this.creator = new BoardCollaborator();
                this.creator.setId(value);
                this.creator.setObjectId(this.objectId);
            }
        } else {
            this.creator = null;
        }
        return creator;
    }

    public String getName() {
        return super.getStringProperty("name");
    }

    public String getNote() {
        return super.getStringProperty("note");
    }

    public abstract long getDueTime();

    public long getMyReminderTime() {
        return super.getLongProperty("my_reminder_time");
    }

    public abstract String getStatus();

    public long getSequence() {
        return super.getLongProperty("sequence");
    }

    public boolean isCompleted() {
        return super.getBooleanProperty("is_completed");
    }

    public boolean isLocked() {
        return super.getBooleanProperty("is_locked");
    }

    public boolean isMarked() {
        return super.getBooleanProperty("is_marked");
    }

}
