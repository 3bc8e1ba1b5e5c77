package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.Entity;
import model.BizGroupUnit;

/** The ids of a business group unit, to rebuild it on the other side of an intent. */
@Parcel
public class BizGroupUnitVO extends EntityVO {

    public void copyFrom(Entity entity) {
        setObjectId(entity.getObjectId());
        setItemId(entity.getId());
    }

    public BizGroupUnit toBizGroupUnit() {
        BizGroupUnit entity = new BizGroupUnit();
        entity.setObjectId(getObjectId());
        entity.setId(getItemId());
        return entity;
    }
}
