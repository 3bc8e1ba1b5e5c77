package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.Entity;
import app.model2.FolderItem;

/** The ids of a FolderItem, to rebuild it on the other side of an intent. */
@Parcel
public class BinderFolderVO extends EntityVO {

    public void copyFrom(Entity entity) {
        setObjectId(entity.getObjectId());
        setItemId(entity.getId());
    }

    public FolderItem toBinderFolder() {
        FolderItem entity = new FolderItem();
        entity.setObjectId(getObjectId());
        entity.setId(getItemId());
        return entity;
    }
}
