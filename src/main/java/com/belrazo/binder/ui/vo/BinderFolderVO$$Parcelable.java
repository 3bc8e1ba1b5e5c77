/*
 * Carries one BinderFolderVO across an Android Parcel as a leading int id followed by its item id
 * and object id. writeToParcel and the CREATOR each start a fresh IdentityCollection and hand it
 * to the static write and read, which an outer writer may also call with one shared collection.
 * That collection maps ids to instances, so an object met twice in one shared pass is written in
 * full once and afterwards only as its id.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelerRuntimeException;
import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;

/**
 * wraps one BinderFolderVO for a Parcel; the wire form is an int id, then the item id and the object
 * id as strings
 */
public class BinderFolderVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.BinderFolderVO> {

    /**
     * The wrapped value; getParcel hands back this same instance.
     */
    private com.belrazo.binder.ui.vo.BinderFolderVO binderFolderVO;

    public BinderFolderVO$$Parcelable(
        com.belrazo.binder.ui.vo.BinderFolderVO vo) {
        binderFolderVO = vo;
    }

    @Override
    public int describeContents() {
        // Zero tells the platform that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        com.belrazo.binder.ui.vo.BinderFolderVO$$Parcelable.write(binderFolderVO, parcel, flags,
            new IdentityCollection());
    }

    public static void write(com.belrazo.binder.ui.vo.BinderFolderVO binderFolderVO,
        Parcel parcel, int flags, IdentityCollection parcelContext) {
        // getKey yields -1 for an object not yet recorded in this collection; any other value is
        // its earlier id.
        int identity = parcelContext.getKey(binderFolderVO);
        // an object already written to this parcel is stored by its id only
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // put records the object and returns its new id, which is written ahead of the fields
            // so read can register the object under the same id; the item id must precede the
            // object id because read takes them in that order.
            parcel.writeInt(parcelContext.put(binderFolderVO));
            parcel.writeString(binderFolderVO.getItemId());
            parcel.writeString(binderFolderVO.getObjectId());
        }
    }

    public static com.belrazo.binder.ui.vo.BinderFolderVO read(
        Parcel parcel, IdentityCollection parcelContext) {
        com.belrazo.binder.ui.vo.BinderFolderVO binderFolderVO;
        int identity = parcel.readInt();
        if (parcelContext.containsKey(identity)) {
            if (parcelContext.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return (com.belrazo.binder.ui.vo.BinderFolderVO) parcelContext.get(identity);
            }
        } else {
            // Reserving an id and storing the empty instance before the strings are read marks it
            // as under construction, which is what the isReserved check above looks for.
            int reservedId = parcelContext.reserve();
            binderFolderVO = new com.belrazo.binder.ui.vo.BinderFolderVO();
            parcelContext.put(reservedId, binderFolderVO);
            binderFolderVO.setItemId(parcel.readString());
            binderFolderVO.setObjectId(parcel.readString());
            parcelContext.put(identity, binderFolderVO);
            return binderFolderVO;
        }
    }

    @Override
    public com.belrazo.binder.ui.vo.BinderFolderVO getParcel() {
        return binderFolderVO;
    }

    public static final Parcelable.Creator<com.belrazo.binder.ui.vo.BinderFolderVO$$Parcelable> CREATOR =
        new Parcelable.Creator<com.belrazo.binder.ui.vo.BinderFolderVO$$Parcelable>() {
            @Override
            public com.belrazo.binder.ui.vo.BinderFolderVO$$Parcelable createFromParcel(
                Parcel parcel) {
                return new com.belrazo.binder.ui.vo.BinderFolderVO$$Parcelable(read(parcel,
                    new IdentityCollection()));
            }

            @Override
            public com.belrazo.binder.ui.vo.BinderFolderVO$$Parcelable[] newArray(
                int i) {
                return new com.belrazo.binder.ui.vo.BinderFolderVO$$Parcelable[i];
            }
        };
}
