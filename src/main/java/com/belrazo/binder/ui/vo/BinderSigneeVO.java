/*
 * Holds an entity's object id and id for Parceler, and rebuilds a Submission with just those two
 * ids set.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.Entity;
import app.model2.Submission;

@Parcel
public class BinderSigneeVO extends EntityVO {

    public void copyFrom(Entity entity) {
        setObjectId(entity.getObjectId());
        // The entity's id is kept as itemId, which toBinderSignee passes back through setId.
        setItemId(entity.getId());
    }

    public Submission toBinderSignee() {
        Submission signee = new Submission();
        signee.setObjectId(getObjectId());
        signee.setId(getItemId());
        return signee;
    }
}
