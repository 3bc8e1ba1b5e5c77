/*
 * Lets a UserBinderVO travel in an Android Parcel, encoded as an int identity, then its item id,
 * then its object id. Both writeToParcel and createFromParcel create a fresh IdentityCollection
 * and pass it to the static write or read, where every instance handled is given an id so a second
 * reference to it is written as that id alone. The read order has to match the write order
 * exactly.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelerRuntimeException;
import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;

public class UserBinderVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.UserBinderVO> {

    /**
     * Held from construction on and returned unchanged by getParcel.
     */
    private com.belrazo.binder.ui.vo.UserBinderVO userBinderVO;

    public UserBinderVO$$Parcelable(
        com.belrazo.binder.ui.vo.UserBinderVO vo) {
        userBinderVO = vo;
    }

    @Override
    public int describeContents() {
        // Reports no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Identities live only for this one write, because the collection is made here.
        com.belrazo.binder.ui.vo.UserBinderVO$$Parcelable.write(userBinderVO, parcel, flags,
            new IdentityCollection());
    }

    public static void write(com.belrazo.binder.ui.vo.UserBinderVO userBinderVO,
        Parcel parcel, int flags, IdentityCollection parcelContext) {
        // A result of -1 means this instance has not yet been written into this parcel.
        int identity = parcelContext.getKey(userBinderVO);
        // an object already written to this parcel is stored by its id only
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // The freshly assigned id precedes the fields, letting read decide whether fields
            // follow.
            parcel.writeInt(parcelContext.put(userBinderVO));
            // The string order, item id then object id, is mirrored in read; a null id is written
            // and later read back as null by Parcel.
            parcel.writeString(userBinderVO.getItemId());
            parcel.writeString(userBinderVO.getObjectId());
        }
    }

    public static com.belrazo.binder.ui.vo.UserBinderVO read(
        Parcel parcel, IdentityCollection parcelContext) {
        com.belrazo.binder.ui.vo.UserBinderVO userBinderVO;
        int identity = parcel.readInt();
        if (parcelContext.containsKey(identity)) {
            // An id that is still reserved marks an instance whose fields are not yet read, so
            // this would be a cycle.
            if (parcelContext.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                // Hands back the instance already built in this read, so two references stay one
                // object.
                return (com.belrazo.binder.ui.vo.UserBinderVO) parcelContext.get(identity);
            }
        } else {
            // Reserving an id and storing the empty instance first means a repeat of this id
            // during its own build is caught as reserved.
            int reservedId = parcelContext.reserve();
            userBinderVO = new com.belrazo.binder.ui.vo.UserBinderVO();
            parcelContext.put(reservedId, userBinderVO);
            userBinderVO.setItemId(parcel.readString());
            userBinderVO.setObjectId(parcel.readString());
            // Keyed again by the parcel's id so that any back reference carrying that id resolves
            // to this instance.
            parcelContext.put(identity, userBinderVO);
            return userBinderVO;
        }
    }

    @Override
    public com.belrazo.binder.ui.vo.UserBinderVO getParcel() {
        return userBinderVO;
    }

    public static final Parcelable.Creator<com.belrazo.binder.ui.vo.UserBinderVO$$Parcelable> CREATOR =
        new Parcelable.Creator<com.belrazo.binder.ui.vo.UserBinderVO$$Parcelable>() {
            @Override
            public com.belrazo.binder.ui.vo.UserBinderVO$$Parcelable createFromParcel(
                Parcel parcel) {
                // Every incoming parcel is decoded with its own collection; ids do not carry over
                // between parcels.
                return new com.belrazo.binder.ui.vo.UserBinderVO$$Parcelable(read(parcel,
                    new IdentityCollection()));
            }

            @Override
            public com.belrazo.binder.ui.vo.UserBinderVO$$Parcelable[] newArray(
                int i) {
                // Array of length i with every slot null.
                return new com.belrazo.binder.ui.vo.UserBinderVO$$Parcelable[i];
            }
        };
}
