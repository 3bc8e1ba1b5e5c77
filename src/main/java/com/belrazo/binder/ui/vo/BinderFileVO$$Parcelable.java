/*
 * Moves a BinderFileVO across an Android Parcel and back. writeToParcel and CREATOR each open a
 * fresh IdentityCollection for the static write and read, which number every instance so a repeat
 * in the same parcel is stored as its key only and rebuilt as the same object. write and read walk
 * item id, object id, then the sign-file flag in one fixed order; changing either side alone
 * shifts every later field.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelerRuntimeException;
import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;

/**
 * wraps one BinderFileVO for a Parcel; the wire form is an int id, then the item id and the object
 * id as strings, then the sign file flag as an int
 */
public class BinderFileVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.BinderFileVO> {

    private com.belrazo.binder.ui.vo.BinderFileVO binderFileVO;

    public BinderFileVO$$Parcelable(
        com.belrazo.binder.ui.vo.BinderFileVO vo) {
        binderFileVO = vo;
    }

    @Override
    public int describeContents() {
        // Zero: no file descriptors travel in this parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        com.belrazo.binder.ui.vo.BinderFileVO$$Parcelable.write(binderFileVO, parcel, flags,
            new IdentityCollection());
    }

    public static void write(com.belrazo.binder.ui.vo.BinderFileVO binderFileVO,
        Parcel parcel, int flags, IdentityCollection parcelContext) {
        // -1 here means the instance is new to this context.
        int identity = parcelContext.getKey(binderFileVO);
        // an object already written to this parcel is stored by its id only
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // The key returned by put goes ahead of the fields, so read can store the rebuilt
            // object under the same number.
            parcel.writeInt(parcelContext.put(binderFileVO));
            parcel.writeString(binderFileVO.getItemId());
            parcel.writeString(binderFileVO.getObjectId());
            // The flag travels as an int: true becomes 1, false 0.
            parcel.writeInt(binderFileVO.isSignFile() ? 1 : 0);
        }
    }

    public static com.belrazo.binder.ui.vo.BinderFileVO read(
        Parcel parcel, IdentityCollection parcelContext) {
        com.belrazo.binder.ui.vo.BinderFileVO binderFileVO;
        int identity = parcel.readInt();
        // A known key is either a finished object, returned as is, or a reserved one still being
        // read.
        if (parcelContext.containsKey(identity)) {
            if (parcelContext.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return (com.belrazo.binder.ui.vo.BinderFileVO) parcelContext.get(identity);
            }
        } else {
            // The reserved slot flags the object as in progress before its fields are filled,
            // turning a self-reference into an exception rather than endless recursion.
            int reservedId = parcelContext.reserve();
            binderFileVO = new com.belrazo.binder.ui.vo.BinderFileVO();
            parcelContext.put(reservedId, binderFileVO);
            binderFileVO.setItemId(parcel.readString());
            binderFileVO.setObjectId(parcel.readString());
            // Only 1 reads back as true; any other int, 0 included, gives false.
            binderFileVO.setSignFile(parcel.readInt() == 1);
            parcelContext.put(identity, binderFileVO);
            return binderFileVO;
        }
    }

    @Override
    public com.belrazo.binder.ui.vo.BinderFileVO getParcel() {
        return binderFileVO;
    }

    public static final Parcelable.Creator<com.belrazo.binder.ui.vo.BinderFileVO$$Parcelable> CREATOR =
        new Parcelable.Creator<com.belrazo.binder.ui.vo.BinderFileVO$$Parcelable>() {
            @Override
            public com.belrazo.binder.ui.vo.BinderFileVO$$Parcelable createFromParcel(
                Parcel parcel) {
                // A new context per top-level read keeps keys local to this one parcel.
                return new com.belrazo.binder.ui.vo.BinderFileVO$$Parcelable(read(parcel,
                    new IdentityCollection()));
            }

            @Override
            public com.belrazo.binder.ui.vo.BinderFileVO$$Parcelable[] newArray(
                int i) {
                return new com.belrazo.binder.ui.vo.BinderFileVO$$Parcelable[i];
            }
        };
}
