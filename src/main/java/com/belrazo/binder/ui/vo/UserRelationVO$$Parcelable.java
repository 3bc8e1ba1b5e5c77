/*
 * Carries a UserRelationVO across an Android Parcel as an int identity followed by the item id and
 * the object id. writeToParcel and createFromParcel each build a new IdentityCollection and pass
 * it to the static write or read, which register every instance so that one met again is written
 * only as its id. Fields must be read back in exactly the order they were written.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelerRuntimeException;
import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;

public class UserRelationVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.UserRelationVO> {

    /**
     * The relation value given to the constructor, returned unchanged by getParcel.
     */
    private com.belrazo.binder.ui.vo.UserRelationVO userRelationVO;

    public UserRelationVO$$Parcelable(
        com.belrazo.binder.ui.vo.UserRelationVO vo) {
        userRelationVO = vo;
    }

    @Override
    public int describeContents() {
        // The parcel has no file descriptors, so zero flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A collection made per call keeps identities within this single write.
        com.belrazo.binder.ui.vo.UserRelationVO$$Parcelable.write(userRelationVO, parcel, flags,
            new IdentityCollection());
    }

    public static void write(com.belrazo.binder.ui.vo.UserRelationVO userRelationVO,
        Parcel parcel, int flags, IdentityCollection parcelContext) {
        // getKey answers -1 for an instance not yet written in this parcel.
        int identity = parcelContext.getKey(userRelationVO);
        // an object already written to this parcel is stored by its id only
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // The id from put is written before the fields, telling read that two strings follow.
            parcel.writeInt(parcelContext.put(userRelationVO));
            // Item id then object id; read uses the same order, so changing one side alone
            // exchanges the ids. Null ids are written and come back as null.
            parcel.writeString(userRelationVO.getItemId());
            parcel.writeString(userRelationVO.getObjectId());
        }
    }

    public static com.belrazo.binder.ui.vo.UserRelationVO read(
        Parcel parcel, IdentityCollection parcelContext) {
        com.belrazo.binder.ui.vo.UserRelationVO userRelationVO;
        int identity = parcel.readInt();
        if (parcelContext.containsKey(identity)) {
            // An id still reserved belongs to an instance under construction; seeing it again
            // means the data loops back on itself.
            if (parcelContext.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                // Gives back the instance built earlier in this read so shared references stay one
                // object.
                return (com.belrazo.binder.ui.vo.UserRelationVO) parcelContext.get(identity);
            }
        } else {
            // The empty instance is registered under a reserved id before reading its fields, so a
            // repeat of this id during its build is caught as reserved.
            int reservedId = parcelContext.reserve();
            userRelationVO = new com.belrazo.binder.ui.vo.UserRelationVO();
            parcelContext.put(reservedId, userRelationVO);
            userRelationVO.setItemId(parcel.readString());
            userRelationVO.setObjectId(parcel.readString());
            // Keyed also by the parcel's id so later back references carrying it return this
            // instance.
            parcelContext.put(identity, userRelationVO);
            return userRelationVO;
        }
    }

    @Override
    public com.belrazo.binder.ui.vo.UserRelationVO getParcel() {
        return userRelationVO;
    }

    public static final Parcelable.Creator<com.belrazo.binder.ui.vo.UserRelationVO$$Parcelable> CREATOR =
        new Parcelable.Creator<com.belrazo.binder.ui.vo.UserRelationVO$$Parcelable>() {
            @Override
            public com.belrazo.binder.ui.vo.UserRelationVO$$Parcelable createFromParcel(
                Parcel parcel) {
                // Every parcel gets its own collection, because ids hold only within one parcel.
                return new com.belrazo.binder.ui.vo.UserRelationVO$$Parcelable(read(parcel,
                    new IdentityCollection()));
            }

            @Override
            public com.belrazo.binder.ui.vo.UserRelationVO$$Parcelable[] newArray(
                int i) {
                // Array sized i with all slots null.
                return new com.belrazo.binder.ui.vo.UserRelationVO$$Parcelable[i];
            }
        };
}
