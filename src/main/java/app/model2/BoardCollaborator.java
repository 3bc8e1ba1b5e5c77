package app.model2;

import android.text.TextUtils;

import java.util.List;
import java.util.Objects;

public class BoardCollaborator extends User implements model.Assignee {

  private int sortIndex = 0;
  private String overrideName = null;
  private boolean boardUserDeleted;
  private Team permissions;

  private Long sortTime;

  public BoardCollaborator() {}

  public BoardCollaborator(String clientId, String id) {
    super(clientId, id);
  }

  public int getAccessType() {
    return super.getIntProperty("access_type");
  }

  @Override
  public String getGroupId() {
    return super.getStringProperty("group_id");
  }

  public int getAosm() {
    return getIntProperty("aosm");
  }

  public long getCreatedTime2() {
    return super.getLongProperty("created_time");
  }

  /** When the member joined the board: the member entry's created_time. */
  public long getJoinedTime() {
    return getCreatedTime2();
  }

  public long getInvitedTime() {
    return getLongProperty("invited_time");
  }

  public long getFirstUnreadTimestamp() {
    return super.getLongProperty("first_unread_feed_timestamp");
  }

  public long getLastAccessedTime() {
    return super.getLongProperty("last_accessed_time");
  }

  public int getRequestingUserStatus() {
    return getIntProperty("requesting_user_status");
  }

  @Override
  public long getSequence() {
    // Computed on the first call and then cached. Owners take the sequence of their Team, others
    // the inherited sequence. Later changes to user type are not picked up.
    if (sortTime == null) {
      if (isOwner()) {
        sortTime = getPermissions().getSequence();
      } else {
        sortTime = super.getSequence();
      }
    }
    return sortTime;
  }

  public int getSortIndex() {
    return this.sortIndex;
  }

  public int getStatus() {
    return super.getIntProperty("status");
  }

  /**
   * Created lazily from this collaborator's client id and id, then reused, so it is never null
   * after this call.
   */
  public Team getPermissions() {
    if (permissions == null) {
      permissions = new Team(getObjectId(), getId());
    }
    return permissions;
  }

  public int getTeamAccessType() {
    if (getPermissions() != null) return getPermissions().getAccessType();
    return 0;
  }

  public String getIdentifier() {
    // Owners are identified by group id. Everyone else is identified by user id, which honours an
    // override name.
    if (isOwner()) return getGroupId();
    return getUserId();
  }

  public List<String> getTeams() {
    return super.getStringListProperty("teams");
  }

  public String getTeamName() {
    return super.getStringProperty("team_name");
  }

  public long getUpdatedTime() {
    return getLongProperty("updated_time");
  }

  public boolean isBoardUserDeleted() {
    // Once true, the flag sticks. While false, the property is read again on every call.
    if (!boardUserDeleted) {
      boardUserDeleted = getBooleanProperty("is_board_user_deleted");
    }
    return this.boardUserDeleted;
  }

  @Override
  public boolean isExternalAccount() {
    return isBoardUserDeleted() && isDisabled();
  }

  public boolean isFromTeam() {
    return super.getBooleanProperty("is_from_team");
  }

  /** The template list's name for isFromTeam. */
  public boolean isHasTeamMembers() {
    return isFromTeam();
  }

  public boolean isFullAccess() {
    return getAccessType() == 100;
  }

  public boolean isManageable() {
    return isOwnerUserType() && isReadOnly();
  }

  @Override
  public boolean isMyself2() {
    if (isOwner()) return false;
    return super.isMyself2();
  }

  /** Whether this member is the current user (isMyself2). */
  public boolean isMyself() {
    return isMyself2();
  }

  public boolean isOwner() {
    return super.getUserType() == 1;
  }

  public boolean isOwnerDeleted() {
    return isOwner() && isBoardUserDeleted();
  }

  public boolean isOwnerDelegate() {
    return super.getBooleanProperty("is_owner_delegate");
  }

  public boolean isReadOnly() {
    // An owner is never read-only, whatever access_type holds.
    if (isOwner()) return false;
    return getAccessType() == 300;
  }

  /** True when this user has completed the step it is assigned to. */
  public boolean isCompleted() {
    return super.getBooleanProperty("is_completed");
  }

  public boolean isShared() {
    return super.getBooleanProperty("is_shared");
  }

  public boolean isRejected() {
    return getUserGroupStatus() == 30;
  }

  public boolean isRestricted() {
    return getAccessType() == 200;
  }

  public boolean isGroupType() {
    return super.getUserType() == 2;
  }

  public boolean representsGroup() {
    return isGroupType();
  }

  /** Whether the board this user belongs to is a channel shared with a social app. */
  public boolean isChannel() {
    return app.media2.BinderUtil.isActiveChannel(new Board(getObjectId()));
  }

  public int getUserGroupStatus() {
    return super.getIntProperty("user_group_status");
  }

  @Override
  public String getUserGroupId() {
    String id;
    // User type 4 reads org_id instead of board_user_group_id.
    if (super.getUserType() == 4) {
      id = super.getStringProperty("org_id");
    } else {
      id = super.getStringProperty("board_user_group_id");
    }
    return id;
  }

  @Override
  public String getUserId() {
    // A non-empty override name replaces the stored user id, which also affects equals and
    // getIdentifier.
    if (TextUtils.isEmpty(overrideName)) return super.getUserId();
    return this.overrideName;
  }

  public void setOverrideName(String overrideName) {
    this.overrideName = overrideName;
  }

  public void setSortIndex(int sortIndex) {
    this.sortIndex = sortIndex;
  }

  /**
   * Requires exactly the same class, and a match in the parent's equality wins. Otherwise two
   * owners compare by group id, and every other pair compares by user id, including override
   * names.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (super.equals(o)) return true;

    BoardCollaborator that = (BoardCollaborator) o;

    if (isOwner() && that.isOwner()) {
      return Objects.equals(getGroupId(), that.getGroupId());
    } else {
      return Objects.equals(getUserId(), that.getUserId());
    }
  }

  /** True once the member has accepted the board's invitation: status 20, past the invited 10. */
  public boolean isJoined() {
    return getStatus() == 20;
  }

  /** True for a single user, not a team, who hasn't joined yet: an invitation can go to them again. */
  public boolean isInvitable() {
    return !isGroupType() && !isJoined();
  }

  /** True when the collaborator names neither a user nor a team. */
  public boolean isEmpty() {
    return TextUtils.isEmpty(getUserId()) && TextUtils.isEmpty(getGroupId());
  }

  /** The team that this member item names, read through the same object and item. */
  public Team getTeam() {
    return new Team(objectId, binder);
  }

  /** True for the board's primary collaborator, the one that stands for the relation. */
  public boolean isPrimary() {
    return super.getBooleanProperty("is_primary");
  }

  /** False once the user's account is deleted. */
  public boolean isAvailable() {
    return !isDeleted();
  }

  public String getOverrideName() {
    return overrideName;
  }

  /** True while the member is invited and has not joined yet: status 10. */
  public boolean isInvitePending() {
    return getStatus() == 10;
  }

  /** For an owner entry (a team): the number of the team's members. */
  public int getPermissionLevel() {
    return getPermissions() == null ? 0 : getPermissions().getTotalMembers();
  }

  /** The member's access type: 100 full, 200 restricted, 300 read-only. */
  public int getAccessLevel() {
    return getAccessType();
  }

  /** The member's org role; a member whose role is not loaded reads as the default role. */
  public UserRole getRoleInfo() {
    return getRole() != null ? getRole() : UserRole.fromJson(null, isInternalUser());
  }

  /** True for a member invited by email or phone who has not signed up yet. */
  public boolean isUnclaimed() {
    return getBooleanProperty("is_unclaimed");
  }

  /** True when the binder's ownership is being handed to this member. */
  public boolean isTransfer() {
    return getBooleanProperty("is_transfer");
  }

  /** True for a hand-over of ownership made while the member was offline. */
  public boolean isOfflineTransfer() {
    return getBooleanProperty("is_offline_transfer");
  }

  public boolean isInactive() {
    return getBooleanProperty("is_inactive");
  }

  public boolean isHidden() {
    return getBooleanProperty("is_hidden");
  }

  public boolean isVerified() {
    return getBooleanProperty("is_verified");
  }

  /** True when the member holds the binder through an admin's access. */
  public boolean isAdminAccess() {
    return getBooleanProperty("is_admin_access");
  }

  public boolean isInboxOwner() {
    return super.getBooleanProperty("is_inbox_owner");
  }

  /** As a workflow assignee, the collaborator is its own member. */
  @Override
  public model.Member getMember() {
    return this;
  }

  /** For a completed step: true when the assignee appeared in person, not only received it. */
  public boolean hasAppeared() {
    return getBooleanProperty("has_appeared");
  }

  /** A member of group type (no person): the settings screen lists it apart from the people. */
  public boolean isGroupMember() {
    return isGroupType();
  }

  /** Whether the member joined through a relation (a client's relation with the user). */
  public boolean isRelation() {
    return getBooleanProperty("is_relation");
  }
}
