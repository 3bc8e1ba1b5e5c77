/*
 * Moves a BinderMemberVO through an Android Parcel: write emits an int id and, for an instance not
 * yet seen in the IdentityCollection, its item id and object id as strings, and read consumes the
 * same layout to rebuild the object. The Parcelable entry points, writeToParcel and
 * CREATOR.createFromParcel, each open a new collection, so back-references by id only occur when
 * an outer writer passes one shared collection through several calls. getParcel returns the
 * wrapped value.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelerRuntimeException;
import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;

/**
 * wraps one BinderMemberVO for a Parcel; the wire form is an int id, then the item id and the object
 * id as strings
 */
public class BinderMemberVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.BinderMemberVO> {

    /**
     * Set by the constructor and never reassigned here.
     */
    private com.belrazo.binder.ui.vo.BinderMemberVO binderMemberVO;

    public BinderMemberVO$$Parcelable(
        com.belrazo.binder.ui.vo.BinderMemberVO vo) {
        binderMemberVO = vo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A new IdentityCollection per call means nothing from earlier parcels is treated as
        // already written.
        com.belrazo.binder.ui.vo.BinderMemberVO$$Parcelable.write(binderMemberVO, parcel, flags,
            new IdentityCollection());
    }

    public static void write(com.belrazo.binder.ui.vo.BinderMemberVO binderMemberVO,
        Parcel parcel, int flags, IdentityCollection parcelContext) {
        // A result of -1 means this collection has not recorded the object yet.
        int identity = parcelContext.getKey(binderMemberVO);
        // an object already written to this parcel is stored by its id only
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(parcelContext.put(binderMemberVO));
            parcel.writeString(binderMemberVO.getItemId());
            // Null ids round-trip, since Parcel.writeString accepts null and readString gives it
            // back.
            parcel.writeString(binderMemberVO.getObjectId());
        }
    }

    public static com.belrazo.binder.ui.vo.BinderMemberVO read(
        Parcel parcel, IdentityCollection parcelContext) {
        com.belrazo.binder.ui.vo.BinderMemberVO binderMemberVO;
        int identity = parcel.readInt();
        if (parcelContext.containsKey(identity)) {
            // A reserved id belongs to an object whose fields are still being read, so a reference
            // back to it cannot be satisfied.
            if (parcelContext.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return (com.belrazo.binder.ui.vo.BinderMemberVO) parcelContext.get(identity);
            }
        } else {
            int reservedId = parcelContext.reserve();
            binderMemberVO = new com.belrazo.binder.ui.vo.BinderMemberVO();
            parcelContext.put(reservedId, binderMemberVO);
            binderMemberVO.setItemId(parcel.readString());
            binderMemberVO.setObjectId(parcel.readString());
            // Registering the finished object under the id from the parcel lets later entries that
            // carry only that id resolve to this same instance.
            parcelContext.put(identity, binderMemberVO);
            return binderMemberVO;
        }
    }

    @Override
    public com.belrazo.binder.ui.vo.BinderMemberVO getParcel() {
        return binderMemberVO;
    }

    public static final Parcelable.Creator<com.belrazo.binder.ui.vo.BinderMemberVO$$Parcelable> CREATOR =
        new Parcelable.Creator<com.belrazo.binder.ui.vo.BinderMemberVO$$Parcelable>() {
            @Override
            public com.belrazo.binder.ui.vo.BinderMemberVO$$Parcelable createFromParcel(
                Parcel parcel) {
                return new com.belrazo.binder.ui.vo.BinderMemberVO$$Parcelable(read(parcel,
                    new IdentityCollection()));
            }

            @Override
            public com.belrazo.binder.ui.vo.BinderMemberVO$$Parcelable[] newArray(
                int i) {
                return new com.belrazo.binder.ui.vo.BinderMemberVO$$Parcelable[i];
            }
        };
}
