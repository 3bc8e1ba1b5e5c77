/*
 * Holds a UserBinder's object id and item id as a parcelable value, with conversions from the
 * model and back.
 */
package com.belrazo.binder.ui.vo;

import app.model2.UserBinder;

import org.parceler.Parcel;

@Parcel
public class UserBinderVO extends EntityVO {
    public static final String NAME = "UserBinderVO";

    /**
     * Builds an empty instance and fills it through copyFrom, so both ways of copying set the same
     * two fields.
     */
    public static UserBinderVO fromUserBinder(UserBinder userBinderObj) {
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(userBinderObj);
        return vo;
    }

    public void copyFrom(UserBinder userBinderObj) {
        setObjectId(userBinderObj.getObjectId());
        setItemId(userBinderObj.getId());
    }

    /**
     * object id and item id are set on a new UserBinder
     */
    public UserBinder toUserBinder() {
        UserBinder ub = new UserBinder();
        ub.setObjectId(getObjectId());
        ub.setId(getItemId());

        return ub;
    }

    public UserBinderVO() {
    }

    /**
     * binderId becomes the object id and binderType the item id, which toUserBinder later passes
     * to setId.
     */
    public UserBinderVO(String binderId, String binderType) {
        setObjectId(binderId);
        setItemId(binderType);
    }
}
