package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.Entity;
import app.model2.Board;

/** The ids of a Board, to rebuild it on the other side of an intent. */
@Parcel
public class BinderObjectVO extends EntityVO {

    public void copyFrom(Entity entity) {
        setObjectId(entity.getObjectId());
        setItemId(entity.getId());
    }

    public Board toBinderObject() {
        Board entity = new Board();
        entity.setObjectId(getObjectId());
        entity.setId(getItemId());
        return entity;
    }

    public static BinderObjectVO from(Entity entity) {
        BinderObjectVO vo = new BinderObjectVO();
        vo.copyFrom(entity);
        return vo;
    }
}
