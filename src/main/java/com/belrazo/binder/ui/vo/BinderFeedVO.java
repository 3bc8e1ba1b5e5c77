package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.Entity;
import app.model2.Feed;

/** The ids of a Feed, to rebuild it on the other side of an intent. */
@Parcel
public class BinderFeedVO extends EntityVO {

    public void copyFrom(Entity entity) {
        setObjectId(entity.getObjectId());
        setItemId(entity.getId());
    }

    public Feed toBinderFeed() {
        Feed entity = new Feed();
        entity.setObjectId(getObjectId());
        entity.setId(getItemId());
        return entity;
    }
}
