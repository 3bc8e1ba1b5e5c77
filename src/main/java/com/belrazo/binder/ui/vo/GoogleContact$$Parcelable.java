/*
 * carries a GoogleContact, a name and an e-mail, through an Android Parcel. The public write and
 * read work against an IdentityCollection shared by one parcel, writing an instance's fields once
 * and referring back to it by id after that; writeToParcel and the CREATOR each open that context.
 * read rebuilds the contact with setters, so GoogleContact needs its no-argument constructor.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelerRuntimeException;
import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;

/**
 * wraps one GoogleContact for a Parcel; the wire form is an int id, then the name and the e-mail address
 * as strings
 */
public class GoogleContact$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.GoogleContact> {

    private com.belrazo.binder.ui.vo.GoogleContact googleContact;

    public GoogleContact$$Parcelable(
        com.belrazo.binder.ui.vo.GoogleContact vo) {
        googleContact = vo;
    }

    @Override
    public int describeContents() {
        // 0: the contact holds only strings, no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        com.belrazo.binder.ui.vo.GoogleContact$$Parcelable.write(googleContact, parcel, flags,
            new IdentityCollection());
    }

    public static void write(com.belrazo.binder.ui.vo.GoogleContact googleContact,
        Parcel parcel, int flags, IdentityCollection parcelContext) {
        // getKey finds an instance already written into this context; -1 means it is new.
        int identity = parcelContext.getKey(googleContact);
        // an object already written to this parcel is stored by its id only
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // the id is written first so read can register the instance under it; keep the name
            // first to match read
            parcel.writeInt(parcelContext.put(googleContact));
            parcel.writeString(googleContact.getName());
            parcel.writeString(googleContact.getEmail());
        }
    }

    public static com.belrazo.binder.ui.vo.GoogleContact read(
        Parcel parcel, IdentityCollection parcelContext) {
        com.belrazo.binder.ui.vo.GoogleContact googleContact;
        // the leading int is read in both cases, since both branches of write begin with it.
        int identity = parcel.readInt();
        if (parcelContext.containsKey(identity)) {
            // a reserved id that is looked up again makes read throw ParcelerRuntimeException
            // rather than return that entry.
            if (parcelContext.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return (com.belrazo.binder.ui.vo.GoogleContact) parcelContext.get(identity);
            }
        } else {
            // the new contact is put under a reserved id before its fields are read, and under the
            // wire id after.
            int reservedId = parcelContext.reserve();
            googleContact = new com.belrazo.binder.ui.vo.GoogleContact();
            parcelContext.put(reservedId, googleContact);
            // name then e-mail, the order write used; null strings written by write come back as
            // null.
            googleContact.setName(parcel.readString());
            googleContact.setEmail(parcel.readString());
            // e.g. a contact written twice into one parcel: the second entry holds only this id,
            // and read returns this same object for it.
            parcelContext.put(identity, googleContact);
            return googleContact;
        }
    }

    @Override
    public com.belrazo.binder.ui.vo.GoogleContact getParcel() {
        return googleContact;
    }

    public static final Parcelable.Creator<com.belrazo.binder.ui.vo.GoogleContact$$Parcelable> CREATOR =
        new Parcelable.Creator<com.belrazo.binder.ui.vo.GoogleContact$$Parcelable>() {
            @Override
            public com.belrazo.binder.ui.vo.GoogleContact$$Parcelable createFromParcel(
                Parcel parcel) {
                // a new context per incoming parcel, matching the one writeToParcel made.
                return new com.belrazo.binder.ui.vo.GoogleContact$$Parcelable(read(parcel,
                    new IdentityCollection()));
            }

            @Override
            public com.belrazo.binder.ui.vo.GoogleContact$$Parcelable[] newArray(
                int i) {
                return new com.belrazo.binder.ui.vo.GoogleContact$$Parcelable[i];
            }
        };
}
