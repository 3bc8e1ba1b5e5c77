/*
 * Converts between a TxnFolder model and a parcelable value object holding only its item id and
 * object id.
 */
package com.belrazo.binder.ui.vo;

import app.model2.Transaction;
import app.model2.TxnFolder;

import org.parceler.Parcel;

@Parcel
public class TxnFolderVO extends EntityVO {

    public static final String NAME = "folder";

    public void copyFrom(TxnFolder txnFolderObj) {
        setObjectId(txnFolderObj.getObjectId());
        setItemId(txnFolderObj.getId());
    }

    public TxnFolder toTxnFolder() {
        // The folder is rebuilt from a new Transaction given the object id first and the item id
        // second.
        Transaction txn = new Transaction(getObjectId(), getItemId());
        return new TxnFolder(txn);
    }
}
