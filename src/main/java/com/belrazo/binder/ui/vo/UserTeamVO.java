/*
 * Converts a Team to and from a parcelable value holding only its object id and item id.
 */
package com.belrazo.binder.ui.vo;

import app.model2.Team;

import org.parceler.Parcel;

@Parcel
public class UserTeamVO extends EntityVO {
    public static final String NAME = "UserTeamVO";

    /**
     * Sets the same two fields as copyFrom, but on a new instance.
     */
    public static UserTeamVO from(Team teamObject) {
        UserTeamVO uo = new UserTeamVO();
        uo.setObjectId(teamObject.getObjectId());
        uo.setItemId(teamObject.getId());
        return uo;
    }

    public void copyFrom(Team teamObj) {
        setObjectId(teamObj.getObjectId());
        setItemId(teamObj.getId());
    }

    public Team toUserTeam() {
        // Each call builds a new Team carrying only the two ids, its id taken from the item id.
        Team ti = new Team();
        ti.setId(getItemId());
        ti.setObjectId(getObjectId());
        return ti;
    }
}
