package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.Entity;
import app.model2.FeedEntry;

/** The ids of a FeedEntry, to rebuild it on the other side of an intent. */
@Parcel
public class BinderFlowVO extends EntityVO {

    public void copyFrom(Entity entity) {
        setObjectId(entity.getObjectId());
        setItemId(entity.getId());
    }

    public FeedEntry toBinderFlow() {
        FeedEntry entity = new FeedEntry();
        entity.setObjectId(getObjectId());
        entity.setId(getItemId());
        return entity;
    }
}
