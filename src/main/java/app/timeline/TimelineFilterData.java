/*
 * Holds the filter's checkbox states plus two section visibility flags that are fixed when the
 * object is made. The screen changes the checks through the setters, reset clears them, and
 * isDefault reads them, counting a section's checks only while that section is visible. The object
 * is written to a Parcel as eight bytes, so writeToParcel and the Parcel constructor must keep one
 * field order.
 */
package app.timeline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The timeline's filter: unread chats only, the member types (client, internal) and the chat kinds
 * (direct, group, flow) to keep. A section that is not visible (the member types in the grouped
 * modes) filters nothing. Nothing checked keeps every chat.
 */
public class TimelineFilterData implements Parcelable {

    private final boolean clientInternalVisible;
    /**
     * Both public constructors set this to true; only a parcel can carry another value.
     */
    private final boolean directGroupVisible;
    private boolean unreadChecked;
    private boolean clientChecked;
    private boolean internalChecked;
    private boolean directChecked;
    private boolean groupChecked;
    private boolean flowChecked;

    public TimelineFilterData() {
        this(true);
    }

    /**
     * When false, the member-type section is hidden, and its checks can then never make the filter
     * non-default.
     */
    public TimelineFilterData(boolean clientInternalVisible) {
        this.clientInternalVisible = clientInternalVisible;
        this.directGroupVisible = true;
    }

    /**
     * Reads the eight flags in exactly the order writeToParcel writes them; any non-zero byte
     * reads as true. Changing the order on one side only would swap flags on restore.
     */
    protected TimelineFilterData(Parcel in) {
        clientInternalVisible = in.readByte() != 0;
        directGroupVisible = in.readByte() != 0;
        unreadChecked = in.readByte() != 0;
        clientChecked = in.readByte() != 0;
        internalChecked = in.readByte() != 0;
        directChecked = in.readByte() != 0;
        groupChecked = in.readByte() != 0;
        flowChecked = in.readByte() != 0;
    }

    public boolean isClientInternalVisible() {
        return clientInternalVisible;
    }

    public boolean isDirectGroupVisible() {
        return directGroupVisible;
    }

    public boolean isUnreadChecked() {
        return unreadChecked;
    }

    public void setUnreadChecked(boolean checked) {
        unreadChecked = checked;
    }

    public boolean isClientChecked() {
        return clientChecked;
    }

    public void setClientChecked(boolean checked) {
        clientChecked = checked;
    }

    public boolean isInternalChecked() {
        return internalChecked;
    }

    public void setInternalChecked(boolean checked) {
        internalChecked = checked;
    }

    public boolean isDirectChecked() {
        return directChecked;
    }

    public void setDirectChecked(boolean checked) {
        directChecked = checked;
    }

    public boolean isGroupChecked() {
        return groupChecked;
    }

    public void setGroupChecked(boolean checked) {
        groupChecked = checked;
    }

    public boolean isFlowChecked() {
        return flowChecked;
    }

    public void setFlowChecked(boolean checked) {
        flowChecked = checked;
    }

    /** Unchecks everything. */
    public void reset() {
        // The visibility flags are final, so they stay as constructed.
        unreadChecked = false;
        clientChecked = false;
        internalChecked = false;
        directChecked = false;
        groupChecked = false;
        flowChecked = false;
    }

    /** Whether the filter keeps every chat. */
    public boolean isDefault() {
        // Example: with clientInternalVisible false and only clientChecked true, the middle term
        // is true, so the result is true. unreadChecked counts whatever the visibility.
        return !unreadChecked
                && !(clientInternalVisible && (clientChecked || internalChecked))
                && !(directGroupVisible && (directChecked || groupChecked || flowChecked));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (clientInternalVisible ? 1 : 0));
        dest.writeByte((byte) (directGroupVisible ? 1 : 0));
        dest.writeByte((byte) (unreadChecked ? 1 : 0));
        dest.writeByte((byte) (clientChecked ? 1 : 0));
        dest.writeByte((byte) (internalChecked ? 1 : 0));
        dest.writeByte((byte) (directChecked ? 1 : 0));
        dest.writeByte((byte) (groupChecked ? 1 : 0));
        dest.writeByte((byte) (flowChecked ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // The parcel carries only plain bytes, so no special-content bits are reported.
        return 0;
    }

    /**
     * Rebuilds instances from a parcel through the protected constructor, as Parcelable requires.
     */
    public static final Creator<TimelineFilterData> CREATOR = new Creator<TimelineFilterData>() {
        @Override
        public TimelineFilterData createFromParcel(Parcel in) {
            return new TimelineFilterData(in);
        }

        @Override
        public TimelineFilterData[] newArray(int size) {
            return new TimelineFilterData[size];
        }
    };
}
