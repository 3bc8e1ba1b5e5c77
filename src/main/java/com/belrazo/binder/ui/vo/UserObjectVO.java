/*
 * Maps a User to and from a parcelable value that keeps only its object id and item id.
 */
package com.belrazo.binder.ui.vo;

import app.model2.User;

import org.parceler.Parcel;

@Parcel
public class UserObjectVO extends EntityVO {
    public static final String NAME = "UserObjectVO";

    /**
     * Copies the same two fields as copyFrom into a fresh instance; the two have to be kept in
     * step.
     */
    public static UserObjectVO from(User userObject) {
        UserObjectVO uo = new UserObjectVO();
        uo.setObjectId(userObject.getObjectId());
        uo.setItemId(userObject.getId());
        return uo;
    }

    public void copyFrom(User userObj) {
        setObjectId(userObj.getObjectId());
        setItemId(userObj.getId());
    }
    
    public User toUserObject() {
        // The User's id comes from the item id, mirroring copyFrom, which fills the item id from
        // getId.
        User ui = new User();
        ui.setId(getItemId());
        ui.setObjectId(getObjectId());
        return ui;
    }
}
