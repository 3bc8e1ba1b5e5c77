/*
 * lets a BizGroupUnitVO ride in an Android Parcel, for example between screens. write sends an int
 * id and then the item id and object id, or the id alone for an instance already sent in the same
 * parcel; read reverses that through the same IdentityCollection bookkeeping. Both sides depend on
 * one context per parcel, which writeToParcel and the CREATOR each create.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelerRuntimeException;
import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;

/**
 * wraps one BizGroupUnitVO for a Parcel; the wire form is an int id, then the item id and the object
 * id as strings
 */
public class BizGroupUnitVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.BizGroupUnitVO> {

    private com.belrazo.binder.ui.vo.BizGroupUnitVO bizGroupUnitVO;

    public BizGroupUnitVO$$Parcelable(
        com.belrazo.binder.ui.vo.BizGroupUnitVO vo) {
        bizGroupUnitVO = vo;
    }

    @Override
    public int describeContents() {
        // no file descriptors or other special contents, hence 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        com.belrazo.binder.ui.vo.BizGroupUnitVO$$Parcelable.write(bizGroupUnitVO, parcel, flags,
            new IdentityCollection());
    }

    public static void write(com.belrazo.binder.ui.vo.BizGroupUnitVO bizGroupUnitVO,
        Parcel parcel, int flags, IdentityCollection parcelContext) {
        // -1 here means not yet written in this context; any other value is the id it was given.
        int identity = parcelContext.getKey(bizGroupUnitVO);
        // an object already written to this parcel is stored by its id only
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // put both registers the instance and yields the id written, so a repeat of this
            // object in the same parcel takes the id-only branch above.
            parcel.writeInt(parcelContext.put(bizGroupUnitVO));
            parcel.writeString(bizGroupUnitVO.getItemId());
            parcel.writeString(bizGroupUnitVO.getObjectId());
        }
    }

    public static com.belrazo.binder.ui.vo.BizGroupUnitVO read(
        Parcel parcel, IdentityCollection parcelContext) {
        com.belrazo.binder.ui.vo.BizGroupUnitVO bizGroupUnitVO;
        int identity = parcel.readInt();
        // a known id returns the earlier object with nothing more read, since write sent only the
        // id for it.
        if (parcelContext.containsKey(identity)) {
            if (parcelContext.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return (com.belrazo.binder.ui.vo.BizGroupUnitVO) parcelContext.get(identity);
            }
        } else {
            // reserving and filling the slot before reading fields registers the instance early;
            // the wire id is added only once both strings are in.
            int reservedId = parcelContext.reserve();
            bizGroupUnitVO = new com.belrazo.binder.ui.vo.BizGroupUnitVO();
            parcelContext.put(reservedId, bizGroupUnitVO);
            // Parcel.readString returns null where a null was written, so a VO with unset ids
            // comes back with null ids.
            bizGroupUnitVO.setItemId(parcel.readString());
            bizGroupUnitVO.setObjectId(parcel.readString());
            parcelContext.put(identity, bizGroupUnitVO);
            return bizGroupUnitVO;
        }
    }

    @Override
    public com.belrazo.binder.ui.vo.BizGroupUnitVO getParcel() {
        return bizGroupUnitVO;
    }

    public static final Parcelable.Creator<com.belrazo.binder.ui.vo.BizGroupUnitVO$$Parcelable> CREATOR =
        new Parcelable.Creator<com.belrazo.binder.ui.vo.BizGroupUnitVO$$Parcelable>() {
            @Override
            public com.belrazo.binder.ui.vo.BizGroupUnitVO$$Parcelable createFromParcel(
                Parcel parcel) {
                return new com.belrazo.binder.ui.vo.BizGroupUnitVO$$Parcelable(read(parcel,
                    new IdentityCollection()));
            }

            @Override
            public com.belrazo.binder.ui.vo.BizGroupUnitVO$$Parcelable[] newArray(
                int i) {
                // an array of i nulls, as Parcelable.Creator asks.
                return new com.belrazo.binder.ui.vo.BizGroupUnitVO$$Parcelable[i];
            }
        };
}
