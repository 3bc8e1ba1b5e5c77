/*
 * Packs a BinderSigneeVO into an Android Parcel and unpacks it. write and read agree on the order
 * int id, item id, object id, and use a shared IdentityCollection to map ids to instances, so a
 * repeated instance is written once in full and later only by id. writeToParcel and
 * CREATOR.createFromParcel are the platform-facing calls, and each supplies a fresh collection to
 * those static methods.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelerRuntimeException;
import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;

/**
 * wraps one BinderSigneeVO for a Parcel; the wire form is an int id, then the item id and the object
 * id as strings
 */
public class BinderSigneeVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.BinderSigneeVO> {

    /**
     * The wrapped instance, fixed at construction.
     */
    private com.belrazo.binder.ui.vo.BinderSigneeVO binderSigneeVO;

    public BinderSigneeVO$$Parcelable(
        com.belrazo.binder.ui.vo.BinderSigneeVO vo) {
        binderSigneeVO = vo;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0 is returned.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        com.belrazo.binder.ui.vo.BinderSigneeVO$$Parcelable.write(binderSigneeVO, parcel, flags,
            new IdentityCollection());
    }

    public static void write(com.belrazo.binder.ui.vo.BinderSigneeVO binderSigneeVO,
        Parcel parcel, int flags, IdentityCollection parcelContext) {
        // -1 signals an instance unknown to this collection; any other key makes the id-only
        // branch run.
        int identity = parcelContext.getKey(binderSigneeVO);
        // an object already written to this parcel is stored by its id only
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // Writing the id from put before the fields lets read register the object under the
            // same key; the field order here must stay the same as in read.
            parcel.writeInt(parcelContext.put(binderSigneeVO));
            parcel.writeString(binderSigneeVO.getItemId());
            parcel.writeString(binderSigneeVO.getObjectId());
        }
    }

    public static com.belrazo.binder.ui.vo.BinderSigneeVO read(
        Parcel parcel, IdentityCollection parcelContext) {
        com.belrazo.binder.ui.vo.BinderSigneeVO binderSigneeVO;
        int identity = parcel.readInt();
        // A known id returns the earlier instance without reading more data, since the writer put
        // nothing after it.
        if (parcelContext.containsKey(identity)) {
            if (parcelContext.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return (com.belrazo.binder.ui.vo.BinderSigneeVO) parcelContext.get(identity);
            }
        } else {
            // The empty instance is stored under a reserved id while its fields are read, then
            // stored again under the id taken from the parcel.
            int reservedId = parcelContext.reserve();
            binderSigneeVO = new com.belrazo.binder.ui.vo.BinderSigneeVO();
            parcelContext.put(reservedId, binderSigneeVO);
            binderSigneeVO.setItemId(parcel.readString());
            binderSigneeVO.setObjectId(parcel.readString());
            parcelContext.put(identity, binderSigneeVO);
            return binderSigneeVO;
        }
    }

    @Override
    public com.belrazo.binder.ui.vo.BinderSigneeVO getParcel() {
        return binderSigneeVO;
    }

    public static final Parcelable.Creator<com.belrazo.binder.ui.vo.BinderSigneeVO$$Parcelable> CREATOR =
        new Parcelable.Creator<com.belrazo.binder.ui.vo.BinderSigneeVO$$Parcelable>() {
            @Override
            public com.belrazo.binder.ui.vo.BinderSigneeVO$$Parcelable createFromParcel(
                Parcel parcel) {
                return new com.belrazo.binder.ui.vo.BinderSigneeVO$$Parcelable(read(parcel,
                    new IdentityCollection()));
            }

            @Override
            public com.belrazo.binder.ui.vo.BinderSigneeVO$$Parcelable[] newArray(
                int i) {
                return new com.belrazo.binder.ui.vo.BinderSigneeVO$$Parcelable[i];
            }
        };
}
