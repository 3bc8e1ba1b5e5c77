package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.Entity;
import app.model2.BinderPage;

/** The ids of a BinderPage, to rebuild it on the other side of an intent. */
@Parcel
public class BinderPageVO extends EntityVO {

    public void copyFrom(Entity entity) {
        setObjectId(entity.getObjectId());
        setItemId(entity.getId());
    }

    public BinderPage toBinderPage() {
        BinderPage entity = new BinderPage();
        entity.setObjectId(getObjectId());
        entity.setId(getItemId());
        return entity;
    }
}
