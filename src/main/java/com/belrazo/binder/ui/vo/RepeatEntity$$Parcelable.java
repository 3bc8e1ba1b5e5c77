/*
 * Carries one RepeatEntity across an Android Parcel: writeToParcel writes a presence flag and then
 * each field, and CREATOR reads them back in the same order into a new entity. No identity context
 * is kept, so an entity written twice comes back as two separate copies.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

import java.util.ArrayList;
import java.util.Date;

/**
 * wraps one RepeatEntity for a Parcel (as Parceler would generate it); the wire form is the
 * frequency, interval, end type, end date (-1 for none), count and the selected days
 */
public class RepeatEntity$$Parcelable implements Parcelable, ParcelWrapper<RepeatEntity> {

    private final RepeatEntity repeatEntity;

    public RepeatEntity$$Parcelable(RepeatEntity entity) {
        repeatEntity = entity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // a null entity is written as a single 0
        parcel.writeInt(repeatEntity == null ? 0 : 1);
        if (repeatEntity != null) {
            parcel.writeInt(repeatEntity.getFreqType());
            parcel.writeInt(repeatEntity.getInterval());
            parcel.writeInt(repeatEntity.getEndType());
            // Calling getTime() on a null date would throw, so a missing end date is stored as -1,
            // which createFromParcel turns back into null.
            parcel.writeLong(repeatEntity.getEndDate() == null ? -1 : repeatEntity.getEndDate().getTime());
            parcel.writeInt(repeatEntity.getCount());
            parcel.writeStringList(repeatEntity.getSelectDays());
        }
    }

    @Override
    public RepeatEntity getParcel() {
        return repeatEntity;
    }

    public static final Parcelable.Creator<RepeatEntity$$Parcelable> CREATOR = new Parcelable.Creator<RepeatEntity$$Parcelable>() {
        @Override
        public RepeatEntity$$Parcelable createFromParcel(Parcel parcel) {
            // A 0 flag yields a wrapper whose getParcel() returns null.
            if (parcel.readInt() == 0) {
                return new RepeatEntity$$Parcelable(null);
            }
            RepeatEntity entity = new RepeatEntity();
            // The three ints must be read in the order they were written, since a swap would
            // silently mix frequency, interval and end type.
            entity.setFreqType(parcel.readInt());
            entity.setInterval(parcel.readInt());
            entity.setEndType(parcel.readInt());
            long endDate = parcel.readLong();
            entity.setEndDate(endDate == -1 ? null : new Date(endDate));
            entity.setCount(parcel.readInt());
            // readStringList adds into the list it is given, so a new empty list is passed and
            // then stored.
            ArrayList<String> days = new ArrayList<>();
            parcel.readStringList(days);
            entity.setSelectDays(days);
            return new RepeatEntity$$Parcelable(entity);
        }

        @Override
        public RepeatEntity$$Parcelable[] newArray(int size) {
            return new RepeatEntity$$Parcelable[size];
        }
    };
}
