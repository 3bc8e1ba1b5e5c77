package app.model2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.workflow.ResponseCallback;

/**
 * A team (a group of users inside an org). It is read as an object of its own, or as an item that
 * names it inside another object: a member of a board, a group of a user.
 */
public class Team extends Entity {

    public Team() {
    }

    public Team(String objectId, String itemId) {
        super(objectId, itemId);
    }

    /** The team's own id: the object id of a team read as an object, else its "group_id". */
    public String getTeamId() {
        return TextUtils.isEmpty(binder) ? objectId : getStringProperty("group_id");
    }

    public int getTeamType() {
        return getIntProperty("team_type");
    }

    /** The team type (getTeamType); 20 for a client group. */
    public int getType() {
        return getTeamType();
    }

    /** A client group (team type 20), whose members are external users. */
    public boolean isExternal() {
        return getTeamType() == 20;
    }

    public boolean isClientGroup() {
        return isExternal();
    }

    public String getTeamName() {
        return getName();
    }

    public int getAccessType() {
        return getIntProperty("access_type");
    }

    public long getSequence() {
        return getLongProperty("sequence");
    }

    public String getName() {
        return name != null ? name : getStringProperty("name");
    }

    /** A name given to a team built here (one known only by name), read back before the stored one. */
    public void setName(String name) {
        this.name = name;
    }

    /** The team's members: one OrgMember per item of its "members" list, read in the team object. */
    public List<OrgMember> getMembers() {
        List<OrgMember> members = new ArrayList<>();
        List<String> ids = getStringListProperty("members");
        if (ids != null) {
            for (String id : ids) {
                OrgMember member = new OrgMember();
                member.setObjectId(getTeamId());
                member.setId(id);
                members.add(member);
            }
        }
        return members;
    }

    public String getDescription() {
        return getStringProperty("description");
    }

    /** The number of the team's members. */
    public int getTotalMembers() {
        return getMembers().size();
    }

    /** The called form of getTotalMembers. */
    public int getMemberCount() {
        return getTotalMembers();
    }

    public boolean hasPicture() {
        return getBooleanProperty("has_picture");
    }

    /** The local path of the team's picture (its group_avatar), once downloaded. */
    public String getPicture() {
        return getStringProperty("group_avatar");
    }

    /** Downloads the team's picture (its group_avatar); the callback hears the path. */
    public void loadPicture(Callback callback) {
        fetchPath("group_avatar", UUID.randomUUID().toString(), new ResponseCallback("group_avatar", callback));
    }

    private String name;

    /** Set when a team is reported deleted while its object is still held. */
    private boolean deleted;

    public boolean isOwner() {
        return getBooleanProperty("is_owner");
    }

    public boolean isHidden() {
        return getBooleanProperty("is_hidden");
    }

    public boolean isArchived() {
        return getBooleanProperty("is_archived");
    }

    public boolean isDeleted() {
        return deleted || getBooleanProperty("is_deleted");
    }

    /** A team still in use: neither deleted nor archived. */
    public boolean isActive() {
        return !isDeleted() && !isArchived();
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
