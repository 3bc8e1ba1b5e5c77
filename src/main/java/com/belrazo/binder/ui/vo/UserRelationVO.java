/*
 * Moves a UserRelation's object id and id into a parcelable value and back again.
 */
package com.belrazo.binder.ui.vo;

import app.model2.UserRelation;

import org.parceler.Parcel;

@Parcel
public class UserRelationVO extends EntityVO {
    public static final String NAME = "UserRelationVO";

    /**
     * Fills a fresh instance with the same two fields copyFrom sets.
     */
    public static UserRelationVO from(UserRelation relationObject) {
        UserRelationVO uo = new UserRelationVO();
        uo.setObjectId(relationObject.getObjectId());
        uo.setItemId(relationObject.getId());
        return uo;
    }

    public void copyFrom(UserRelation relationObj) {
        setObjectId(relationObj.getObjectId());
        setItemId(relationObj.getId());
    }

    public UserRelation toUserRelation() {
        // Object id is passed first and item id second; this order has to match the UserRelation
        // constructor's parameters.
        return new UserRelation(getObjectId(), getItemId());
    }
}
