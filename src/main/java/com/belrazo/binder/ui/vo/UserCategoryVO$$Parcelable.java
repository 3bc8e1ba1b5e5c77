/*
 * Packs a UserCategoryVO into an Android Parcel and back as an identity int followed by the item
 * id and the object id. writeToParcel and CREATOR each begin with a new IdentityCollection and
 * call the static write or read with it; these record every instance handled, so an instance met
 * twice is written the second time as its id only. Fields must be read in the order they were
 * written.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelerRuntimeException;
import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;

public class UserCategoryVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.UserCategoryVO> {

    /**
     * The wrapped category value, assigned in the constructor and returned by getParcel.
     */
    private com.belrazo.binder.ui.vo.UserCategoryVO userCategoryVO;

    public UserCategoryVO$$Parcelable(
        com.belrazo.binder.ui.vo.UserCategoryVO vo) {
        userCategoryVO = vo;
    }

    @Override
    public int describeContents() {
        // Zero: the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The identity collection made here lives for this single write only.
        com.belrazo.binder.ui.vo.UserCategoryVO$$Parcelable.write(userCategoryVO, parcel, flags,
            new IdentityCollection());
    }

    public static void write(com.belrazo.binder.ui.vo.UserCategoryVO userCategoryVO,
        Parcel parcel, int flags, IdentityCollection parcelContext) {
        // -1 signals that this instance has not been written to the parcel yet.
        int identity = parcelContext.getKey(userCategoryVO);
        // an object already written to this parcel is stored by its id only
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // The newly assigned id comes first so read knows that two strings follow it.
            parcel.writeInt(parcelContext.put(userCategoryVO));
            // Item id then object id, the same order read uses; changing only one side exchanges
            // the two values. Null strings survive the round trip as null.
            parcel.writeString(userCategoryVO.getItemId());
            parcel.writeString(userCategoryVO.getObjectId());
        }
    }

    public static com.belrazo.binder.ui.vo.UserCategoryVO read(
        Parcel parcel, IdentityCollection parcelContext) {
        com.belrazo.binder.ui.vo.UserCategoryVO userCategoryVO;
        int identity = parcel.readInt();
        if (parcelContext.containsKey(identity)) {
            // A reserved id is one whose instance is still under construction, so seeing it again
            // means the data refers back into itself.
            if (parcelContext.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                // Reuses the instance already decoded in this read so shared references stay
                // shared.
                return (com.belrazo.binder.ui.vo.UserCategoryVO) parcelContext.get(identity);
            }
        } else {
            // The empty instance is registered under a reserved id before any field is read, which
            // is what lets a repeat of this id be detected as a loop.
            int reservedId = parcelContext.reserve();
            userCategoryVO = new com.belrazo.binder.ui.vo.UserCategoryVO();
            parcelContext.put(reservedId, userCategoryVO);
            userCategoryVO.setItemId(parcel.readString());
            userCategoryVO.setObjectId(parcel.readString());
            // Registered once more under the id taken from the parcel so later back references
            // with that id find it.
            parcelContext.put(identity, userCategoryVO);
            return userCategoryVO;
        }
    }

    @Override
    public com.belrazo.binder.ui.vo.UserCategoryVO getParcel() {
        return userCategoryVO;
    }

    public static final Parcelable.Creator<com.belrazo.binder.ui.vo.UserCategoryVO$$Parcelable> CREATOR =
        new Parcelable.Creator<com.belrazo.binder.ui.vo.UserCategoryVO$$Parcelable>() {
            @Override
            public com.belrazo.binder.ui.vo.UserCategoryVO$$Parcelable createFromParcel(
                Parcel parcel) {
                // A fresh collection per incoming parcel, since ids are meaningful only within one
                // parcel.
                return new com.belrazo.binder.ui.vo.UserCategoryVO$$Parcelable(read(parcel,
                    new IdentityCollection()));
            }

            @Override
            public com.belrazo.binder.ui.vo.UserCategoryVO$$Parcelable[] newArray(
                int i) {
                // Array of i empty slots.
                return new com.belrazo.binder.ui.vo.UserCategoryVO$$Parcelable[i];
            }
        };
}
