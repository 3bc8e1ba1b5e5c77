package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.MeetingEntity;

/** The ids of a meeting's board, to rebuild it on the other side of an intent. */
@Parcel
public class MeetBinderObjectVO extends EntityVO {

    public static MeetBinderObjectVO copyFrom(MeetingEntity meet) {
        MeetBinderObjectVO vo = new MeetBinderObjectVO();
        vo.setObjectId(meet.getObjectId());
        vo.setItemId(meet.getId());
        return vo;
    }
}
