/*
 * Moves a UserObjectVO through an Android Parcel as an identity int, then its item id, then its
 * object id. writeToParcel and CREATOR each create a fresh IdentityCollection for the static write
 * or read, and those methods record every instance they handle so a second reference becomes just
 * its id. The read order mirrors the write order field for field.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelerRuntimeException;
import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;

public class UserObjectVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.UserObjectVO> {

    /**
     * The wrapped user value, set by the constructor and returned by getParcel.
     */
    private com.belrazo.binder.ui.vo.UserObjectVO userObjectVO;

    public UserObjectVO$$Parcelable(
        com.belrazo.binder.ui.vo.UserObjectVO vo) {
        userObjectVO = vo;
    }

    @Override
    public int describeContents() {
        // No file descriptors are included, hence no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Identities are scoped to this one write by the new collection.
        com.belrazo.binder.ui.vo.UserObjectVO$$Parcelable.write(userObjectVO, parcel, flags,
            new IdentityCollection());
    }

    public static void write(com.belrazo.binder.ui.vo.UserObjectVO userObjectVO,
        Parcel parcel, int flags, IdentityCollection parcelContext) {
        // -1 here means the instance is new to this parcel.
        int identity = parcelContext.getKey(userObjectVO);
        // an object already written to this parcel is stored by its id only
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // The id assigned by put precedes the fields so read can tell whether strings follow.
            parcel.writeInt(parcelContext.put(userObjectVO));
            // Item id first, object id second, as read expects; swapping only one side would
            // exchange the values. A null string round-trips as null.
            parcel.writeString(userObjectVO.getItemId());
            parcel.writeString(userObjectVO.getObjectId());
        }
    }

    public static com.belrazo.binder.ui.vo.UserObjectVO read(
        Parcel parcel, IdentityCollection parcelContext) {
        com.belrazo.binder.ui.vo.UserObjectVO userObjectVO;
        int identity = parcel.readInt();
        if (parcelContext.containsKey(identity)) {
            // Reserved means the instance with this id is not finished yet, so meeting it again is
            // a loop.
            if (parcelContext.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                // Returns the instance already rebuilt in this read so both references point to
                // one object.
                return (com.belrazo.binder.ui.vo.UserObjectVO) parcelContext.get(identity);
            }
        } else {
            // The empty instance goes in under a reserved id before its fields are read, which is
            // how a repeat of this id mid-build is detected.
            int reservedId = parcelContext.reserve();
            userObjectVO = new com.belrazo.binder.ui.vo.UserObjectVO();
            parcelContext.put(reservedId, userObjectVO);
            userObjectVO.setItemId(parcel.readString());
            userObjectVO.setObjectId(parcel.readString());
            // Registered again under the parcel's id so later back references with that id resolve
            // here.
            parcelContext.put(identity, userObjectVO);
            return userObjectVO;
        }
    }

    @Override
    public com.belrazo.binder.ui.vo.UserObjectVO getParcel() {
        return userObjectVO;
    }

    public static final Parcelable.Creator<com.belrazo.binder.ui.vo.UserObjectVO$$Parcelable> CREATOR =
        new Parcelable.Creator<com.belrazo.binder.ui.vo.UserObjectVO$$Parcelable>() {
            @Override
            public com.belrazo.binder.ui.vo.UserObjectVO$$Parcelable createFromParcel(
                Parcel parcel) {
                // Each parcel is decoded with a fresh collection, as its ids are local to it.
                return new com.belrazo.binder.ui.vo.UserObjectVO$$Parcelable(read(parcel,
                    new IdentityCollection()));
            }

            @Override
            public com.belrazo.binder.ui.vo.UserObjectVO$$Parcelable[] newArray(
                int i) {
                // An array of i null entries.
                return new com.belrazo.binder.ui.vo.UserObjectVO$$Parcelable[i];
            }
        };
}
