package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.Entity;
import app.model2.BoardCollaborator;

/** The ids of a BoardCollaborator, to rebuild it on the other side of an intent. */
@Parcel
public class BinderMemberVO extends EntityVO {

    public void copyFrom(Entity entity) {
        setObjectId(entity.getObjectId());
        setItemId(entity.getId());
    }

    public BoardCollaborator toBinderMember() {
        BoardCollaborator entity = new BoardCollaborator();
        entity.setObjectId(getObjectId());
        entity.setId(getItemId());
        return entity;
    }

    public static BinderMemberVO from(Entity entity) {
        BinderMemberVO vo = new BinderMemberVO();
        vo.copyFrom(entity);
        return vo;
    }
}
