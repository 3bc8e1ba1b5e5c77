/*
 * Converts a WorkflowMilestone to and from a parcelable value that keeps only its object id and
 * item id. Because copyFrom is private, outside code fills an instance through from() or one of
 * the constructors.
 */
package com.belrazo.binder.ui.vo;

import app.model2.WorkflowMilestone;

import org.parceler.Parcel;

@Parcel
public class WorkflowMilestoneVO extends EntityVO {
    public static final String NAME = "WorkflowMilestoneVO";

    private void copyFrom(WorkflowMilestone milestone) {
        setObjectId(milestone.getObjectId());
        setItemId(milestone.getId());
    }

    /**
     * Returns a fresh instance; copyFrom sets the object id from getObjectId and the item id from
     * getId.
     */
    public static WorkflowMilestoneVO from(WorkflowMilestone milestone) {
        WorkflowMilestoneVO ms = new WorkflowMilestoneVO();
        ms.copyFrom(milestone);
        return ms;
    }

    public WorkflowMilestone toMilestone() {
        // Reverses from(): the item id goes back through setId and the object id through
        // setObjectId, on a new milestone each call.
        WorkflowMilestone ms = new WorkflowMilestone();
        ms.setObjectId(this.getObjectId());
        ms.setId(this.getItemId());
        return ms;
    }

    public WorkflowMilestoneVO() {
    }

    /**
     * binderId becomes the object id and milestoneId the item id, matching from(), which takes the item id
     * from milestone.getId()
     */
    public WorkflowMilestoneVO(String milestoneId, String binderId) {
        setObjectId(binderId);
        setItemId(milestoneId);
    }
}
