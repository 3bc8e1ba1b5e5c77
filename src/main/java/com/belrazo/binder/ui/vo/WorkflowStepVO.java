package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.Entity;
import app.model2.WorkflowStep;

/** The ids of a WorkflowStep, to rebuild it on the other side of an intent. */
@Parcel
public class WorkflowStepVO extends EntityVO {

    public void copyFrom(Entity entity) {
        setObjectId(entity.getObjectId());
        setItemId(entity.getId());
    }

    public WorkflowStep toWorkflowStep() {
        WorkflowStep entity = new WorkflowStep();
        entity.setObjectId(getObjectId());
        entity.setId(getItemId());
        return entity;
    }
}
