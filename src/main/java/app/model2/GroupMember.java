package app.model2;

/**
 * A member of a group (an org or a team): a user item of the group object.
 */
public class GroupMember extends User {

    public GroupMember() {
    }

    public GroupMember(String groupId, String itemId) {
        super(groupId, itemId);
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
}
