package editor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A voice bubble to put on a page, handed back by the bubble recorder under the "BubbleTagData"
 * extra. No caller reads a member of it yet, so it carries none.
 */
public class BubbleTagData implements Parcelable {

    public BubbleTagData() {
    }

    protected BubbleTagData(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BubbleTagData> CREATOR = new Creator<BubbleTagData>() {
        @Override
        public BubbleTagData createFromParcel(Parcel in) {
            return new BubbleTagData(in);
        }

        @Override
        public BubbleTagData[] newArray(int size) {
            return new BubbleTagData[size];
        }
    };
}
