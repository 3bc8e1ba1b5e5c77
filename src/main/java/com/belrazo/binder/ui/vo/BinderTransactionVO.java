package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.Entity;
import app.model2.Transaction;

/** The ids of a Transaction, to rebuild it on the other side of an intent. */
@Parcel
public class BinderTransactionVO extends EntityVO {

    public void copyFrom(Entity entity) {
        setObjectId(entity.getObjectId());
        setItemId(entity.getId());
    }

    public Transaction toBinderTransaction() {
        Transaction entity = new Transaction();
        entity.setObjectId(getObjectId());
        entity.setId(getItemId());
        return entity;
    }
}
