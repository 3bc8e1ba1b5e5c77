package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.Entity;
import app.model2.GroupMember;

/** The ids of a business group member, to rebuild it on the other side of an intent. */
@Parcel
public class BizGroupMemberVO extends EntityVO {

    public void copyFrom(Entity entity) {
        setObjectId(entity.getObjectId());
        setItemId(entity.getId());
    }

    public GroupMember toBizGroupMember() {
        GroupMember entity = new GroupMember();
        entity.setObjectId(getObjectId());
        entity.setId(getItemId());
        return entity;
    }
}
