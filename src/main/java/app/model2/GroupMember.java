package app.model2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A member of a group (an org or a team): a user item of the group object.
 */
public class GroupMember extends User implements Parcelable {

    public GroupMember() {
    }

    public GroupMember(String groupId, String itemId) {
        super(groupId, itemId);
    }

    /**
     * The member's role: the one set on it, else the role with the defaults of an internal or a
     * client member, as the signed-in user's own role is when the org gives none.
     */
    @Override
    public UserRole getRole() {
        return super.getRole() != null ? super.getRole() : UserRole.fromJson(null, isInternalUser());
    }

    /** True when the member is kept out of the group's listings. */
    public boolean isExcluded() {
        return getBooleanProperty("is_excluded");
    }

    /** True when the group does not let its clients join through an invite link or QR code. */
    public boolean isLinkUnsupported() {
        return getBooleanProperty("is_link_unsupported");
    }

    /** The member's status in the group, e.g. 40 when joining it failed. */
    public int getStatus() {
        return getIntProperty("status");
    }

    /** True while the member is invited and has not signed up yet: status 10, as for a binder member. */
    public boolean isSignUpPending() {
        return getStatus() == 10;
    }

    /** True unless the member is disabled. */
    public boolean isEnabled() {
        return !isDisabled();
    }

    /** True when the member's account is disabled. */
    public boolean isDeactivated() {
        return isDisabled();
    }

    /** True when the member is a client of the org. */
    public boolean isClient() {
        return isClientUser();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Only the group id and the member's item id are written; properties are read again. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(binder);
    }

    public static final Parcelable.Creator<GroupMember> CREATOR = new Parcelable.Creator<GroupMember>() {
        @Override
        public GroupMember createFromParcel(Parcel in) {
            return new GroupMember(in.readString(), in.readString());
        }

        @Override
        public GroupMember[] newArray(int size) {
            return new GroupMember[size];
        }
    };

    /** An email filled in from elsewhere (an invitation's board member), read before the stored one. */
    private String filledEmail;

    public void setEmail(String email) {
        this.filledEmail = email;
    }

    @Override
    public String getEmail() {
        return filledEmail != null ? filledEmail : super.getEmail();
    }

    /** The search score; Float.MAX_VALUE (unset) when the member carries none. */
    public float getScore() {
        return getFloatProperty("score", Float.MAX_VALUE);
    }

    /** True once the member has signed up: status 20, as for a joined binder member. */
    public boolean isRegistered() {
        return getStatus() == 20;
    }
}
