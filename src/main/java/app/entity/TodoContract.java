package app.entity;

import android.os.Parcelable;

/**
 * A to-do as the SDK hands it out, written to a parcel.
 */
public interface TodoContract extends Parcelable {
}
