/*
 * Lets a UserContactVO be placed in an Android Parcel, written as an integer identity, the item id
 * and then the object id. Each writeToParcel call and each createFromParcel call makes a new
 * IdentityCollection and passes it to the static write or read, which give every instance an id so
 * that a repeat is written as the id alone. read consumes the values in the same order that write
 * emits them.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelerRuntimeException;
import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;

public class UserContactVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.UserContactVO> {

    /**
     * The contact value passed to the constructor, returned unchanged by getParcel.
     */
    private com.belrazo.binder.ui.vo.UserContactVO userContactVO;

    public UserContactVO$$Parcelable(
        com.belrazo.binder.ui.vo.UserContactVO vo) {
        userContactVO = vo;
    }

    @Override
    public int describeContents() {
        // Nothing such as a file descriptor is written, so the flags are zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Starting a new collection keeps identities local to this one write.
        com.belrazo.binder.ui.vo.UserContactVO$$Parcelable.write(userContactVO, parcel, flags,
            new IdentityCollection());
    }

    public static void write(com.belrazo.binder.ui.vo.UserContactVO userContactVO,
        Parcel parcel, int flags, IdentityCollection parcelContext) {
        // Yields -1 when this instance has not yet appeared in this parcel.
        int identity = parcelContext.getKey(userContactVO);
        // an object already written to this parcel is stored by its id only
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // Writes the id just assigned, ahead of the fields, so read can tell fresh data from a
            // back reference.
            parcel.writeInt(parcelContext.put(userContactVO));
            // read sets item id then object id in this same order, so both sides must change
            // together; null strings are written and read back as null.
            parcel.writeString(userContactVO.getItemId());
            parcel.writeString(userContactVO.getObjectId());
        }
    }

    public static com.belrazo.binder.ui.vo.UserContactVO read(
        Parcel parcel, IdentityCollection parcelContext) {
        com.belrazo.binder.ui.vo.UserContactVO userContactVO;
        int identity = parcel.readInt();
        if (parcelContext.containsKey(identity)) {
            // A reserved id means its instance is still being filled, so reaching it again would
            // be a reference cycle.
            if (parcelContext.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                // The instance decoded earlier in this read is returned, keeping references to it
                // identical.
                return (com.belrazo.binder.ui.vo.UserContactVO) parcelContext.get(identity);
            }
        } else {
            // Storing the empty instance under a reserved id before its fields are read lets a
            // repeat of this id during the build be caught.
            int reservedId = parcelContext.reserve();
            userContactVO = new com.belrazo.binder.ui.vo.UserContactVO();
            parcelContext.put(reservedId, userContactVO);
            userContactVO.setItemId(parcel.readString());
            userContactVO.setObjectId(parcel.readString());
            // Also keyed by the id from the parcel so any back reference with that id returns this
            // instance.
            parcelContext.put(identity, userContactVO);
            return userContactVO;
        }
    }

    @Override
    public com.belrazo.binder.ui.vo.UserContactVO getParcel() {
        return userContactVO;
    }

    public static final Parcelable.Creator<com.belrazo.binder.ui.vo.UserContactVO$$Parcelable> CREATOR =
        new Parcelable.Creator<com.belrazo.binder.ui.vo.UserContactVO$$Parcelable>() {
            @Override
            public com.belrazo.binder.ui.vo.UserContactVO$$Parcelable createFromParcel(
                Parcel parcel) {
                // Each parcel is read with its own collection because ids only make sense inside
                // one parcel.
                return new com.belrazo.binder.ui.vo.UserContactVO$$Parcelable(read(parcel,
                    new IdentityCollection()));
            }

            @Override
            public com.belrazo.binder.ui.vo.UserContactVO$$Parcelable[] newArray(
                int i) {
                // Gives an array of length i whose slots are all null.
                return new com.belrazo.binder.ui.vo.UserContactVO$$Parcelable[i];
            }
        };
}
