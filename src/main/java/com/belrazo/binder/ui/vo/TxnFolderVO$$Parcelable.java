/*
 * Wraps a TxnFolderVO so Android can carry it in a Parcel as an integer identity followed by its
 * item id and object id. writeToParcel and CREATOR each start a new IdentityCollection and hand it
 * to the static write or read, which record each instance they handle so a repeated reference
 * costs one int. read must take values in the order write puts them.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelerRuntimeException;
import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;

public class TxnFolderVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.TxnFolderVO> {

    /**
     * The wrapped value, set only by the constructor and returned as is by getParcel.
     */
    private com.belrazo.binder.ui.vo.TxnFolderVO txnFolderVO;

    public TxnFolderVO$$Parcelable(
        com.belrazo.binder.ui.vo.TxnFolderVO vo) {
        txnFolderVO = vo;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A new collection per call means identities are shared only within this one write.
        com.belrazo.binder.ui.vo.TxnFolderVO$$Parcelable.write(txnFolderVO, parcel, flags,
            new IdentityCollection());
    }

    public static void write(com.belrazo.binder.ui.vo.TxnFolderVO txnFolderVO,
        Parcel parcel, int flags, IdentityCollection parcelContext) {
        // getKey gives -1 for an instance not yet seen in this collection, which the test below
        // relies on.
        int identity = parcelContext.getKey(txnFolderVO);
        // an object already written to this parcel is stored by its id only
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // put registers the instance and returns its new id; writing that id first lets read
            // tell a new object from a back reference.
            parcel.writeInt(parcelContext.put(txnFolderVO));
            // Item id goes before object id and read sets them in the same order, so changing
            // either side alone swaps the two values; Parcel.writeString accepts null, so a null
            // id comes back as null.
            parcel.writeString(txnFolderVO.getItemId());
            parcel.writeString(txnFolderVO.getObjectId());
        }
    }

    public static com.belrazo.binder.ui.vo.TxnFolderVO read(
        Parcel parcel, IdentityCollection parcelContext) {
        com.belrazo.binder.ui.vo.TxnFolderVO txnFolderVO;
        int identity = parcel.readInt();
        if (parcelContext.containsKey(identity)) {
            // A reserved id belongs to an instance still being filled, so meeting it again means a
            // reference cycle.
            if (parcelContext.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return (com.belrazo.binder.ui.vo.TxnFolderVO) parcelContext.get(identity);
            }
        } else {
            // The empty instance is stored under a reserved id before its fields are read, so
            // reaching this id again before it is done lands in the isReserved branch instead of
            // looping.
            int reservedId = parcelContext.reserve();
            txnFolderVO = new com.belrazo.binder.ui.vo.TxnFolderVO();
            parcelContext.put(reservedId, txnFolderVO);
            txnFolderVO.setItemId(parcel.readString());
            txnFolderVO.setObjectId(parcel.readString());
            // Also stored under the id read from the parcel, so later back references written with
            // that id find this same instance.
            parcelContext.put(identity, txnFolderVO);
            return txnFolderVO;
        }
    }

    @Override
    public com.belrazo.binder.ui.vo.TxnFolderVO getParcel() {
        return txnFolderVO;
    }

    public static final Parcelable.Creator<com.belrazo.binder.ui.vo.TxnFolderVO$$Parcelable> CREATOR =
        new Parcelable.Creator<com.belrazo.binder.ui.vo.TxnFolderVO$$Parcelable>() {
            @Override
            public com.belrazo.binder.ui.vo.TxnFolderVO$$Parcelable createFromParcel(
                Parcel parcel) {
                return new com.belrazo.binder.ui.vo.TxnFolderVO$$Parcelable(read(parcel,
                    new IdentityCollection()));
            }

            @Override
            public com.belrazo.binder.ui.vo.TxnFolderVO$$Parcelable[] newArray(
                int i) {
                // Returns an array of i null slots, as Parcelable.Creator requires.
                return new com.belrazo.binder.ui.vo.TxnFolderVO$$Parcelable[i];
            }
        };
}
