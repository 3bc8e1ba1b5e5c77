package mandatory;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file that must be read before its screen may be left: the label of the button that confirms the
 * reading, the description shown under it, whether that description shows, and whether the button
 * stays disabled while pages are pending.
 */
public class MandatoryReadVO implements Parcelable {
    public String title;
    public String description;
    public boolean showDescription;
    public boolean disableWhenPending;

    public MandatoryReadVO() {
    }

    protected MandatoryReadVO(Parcel in) {
        title = in.readString();
        description = in.readString();
        showDescription = in.readByte() != 0;
        disableWhenPending = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeByte((byte) (showDescription ? 1 : 0));
        dest.writeByte((byte) (disableWhenPending ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MandatoryReadVO> CREATOR = new Creator<MandatoryReadVO>() {
        @Override
        public MandatoryReadVO createFromParcel(Parcel in) {
            return new MandatoryReadVO(in);
        }

        @Override
        public MandatoryReadVO[] newArray(int size) {
            return new MandatoryReadVO[size];
        }
    };
}
