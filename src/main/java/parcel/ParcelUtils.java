package parcel;

import android.os.Parcelable;

import org.parceler.Parcels;

/**
 * Wraps value objects (and lists or maps of them) into Parcelables for intents and arguments, and
 * unwraps them on the other side, through Parceler.
 */
public class ParcelUtils {

    public static <T> Parcelable wrap(T input) {
        return Parcels.wrap(input);
    }

    public static <T> T unwrap(Parcelable input) {
        return Parcels.unwrap(input);
    }

    /** As unwrap, for a Parcelable that may be null or not a wrapper: then null. */
    public static <T> T unwrapParcel(Parcelable input) {
        if (!(input instanceof org.parceler.ParcelWrapper)) {
            return null;
        }
        return Parcels.unwrap(input);
    }

    public static <T> Parcelable toParcelable(T input) {
        return wrap(input);
    }

    public static <T> T fromParcelable(Parcelable input) {
        return unwrap(input);
    }
}
