/*
 * packs a LocalContact into an Android Parcel and unpacks it, using four strings: name, phone
 * number, email and user id. write and read share an IdentityCollection per parcel, so a contact
 * seen twice in one parcel is written once and later given by its int id only. The four readString
 * calls in read must stay in write's order, and a new field on LocalContact travels only once it
 * is added to both.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelerRuntimeException;
import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;

/**
 * wraps one LocalContact for a Parcel; the wire form is an int id, then the name, the phone number, the email and the user id
 * as strings
 */
public class LocalContact$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.LocalContact> {

    private com.belrazo.binder.ui.vo.LocalContact localContact;

    public LocalContact$$Parcelable(
        com.belrazo.binder.ui.vo.LocalContact vo) {
        localContact = vo;
    }

    @Override
    public int describeContents() {
        // 0, as the contact carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        com.belrazo.binder.ui.vo.LocalContact$$Parcelable.write(localContact, parcel, flags,
            new IdentityCollection());
    }

    public static void write(com.belrazo.binder.ui.vo.LocalContact localContact,
        Parcel parcel, int flags, IdentityCollection parcelContext) {
        // -1 from getKey marks an instance not yet in this context, which takes the full write.
        int identity = parcelContext.getKey(localContact);
        // an object already written to this parcel is stored by its id only
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // the id is written first so read can register the instance under it; keep the name
            // first to match read
            parcel.writeInt(parcelContext.put(localContact));
            parcel.writeString(localContact.getName());
            parcel.writeString(localContact.getPhoneNum());
            parcel.writeString(localContact.getEmail());
            parcel.writeString(localContact.getUserId());
        }
    }

    public static com.belrazo.binder.ui.vo.LocalContact read(
        Parcel parcel, IdentityCollection parcelContext) {
        com.belrazo.binder.ui.vo.LocalContact localContact;
        // whichever branch write took, the id comes first.
        int identity = parcel.readInt();
        if (parcelContext.containsKey(identity)) {
            // a known id that is still only reserved stops read with ParcelerRuntimeException
            // instead of returning that entry.
            if (parcelContext.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                // a known, non-reserved id returns the earlier object and reads no strings,
                // matching write's id-only case.
                return (com.belrazo.binder.ui.vo.LocalContact) parcelContext.get(identity);
            }
        } else {
            int reservedId = parcelContext.reserve();
            localContact = new com.belrazo.binder.ui.vo.LocalContact();
            // registered under a reserved slot before any field is read, and under the wire id
            // only after all four are set.
            parcelContext.put(reservedId, localContact);
            localContact.setName(parcel.readString());
            localContact.setPhoneNum(parcel.readString());
            localContact.setEmail(parcel.readString());
            // userId and email read back null where they were null on write, as readString returns
            // null for a written null.
            localContact.setUserId(parcel.readString());
            parcelContext.put(identity, localContact);
            return localContact;
        }
    }

    @Override
    public com.belrazo.binder.ui.vo.LocalContact getParcel() {
        return localContact;
    }

    public static final Parcelable.Creator<com.belrazo.binder.ui.vo.LocalContact$$Parcelable> CREATOR =
        new Parcelable.Creator<com.belrazo.binder.ui.vo.LocalContact$$Parcelable>() {
            @Override
            public com.belrazo.binder.ui.vo.LocalContact$$Parcelable createFromParcel(
                Parcel parcel) {
                return new com.belrazo.binder.ui.vo.LocalContact$$Parcelable(read(parcel,
                    new IdentityCollection()));
            }

            @Override
            public com.belrazo.binder.ui.vo.LocalContact$$Parcelable[] newArray(
                int i) {
                return new com.belrazo.binder.ui.vo.LocalContact$$Parcelable[i];
            }
        };
}
