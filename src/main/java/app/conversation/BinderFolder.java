package app.conversation;

import app.media2.DisplayNames;
import app.model2.BoardCollaborator;

/**
 * One member row of a binder's member list while the list is sorted. In sort mode (set through
 * setSortMode or setSelected) each flag and the name are read from the collaborator once and kept;
 * out of it they are read afresh on every call.
 */
public class BinderFolder {

    private final BoardCollaborator collaborator;
    private boolean sortMode;
    private Boolean pinned;
    private Boolean teamRow;
    private Boolean adminRow;
    private Boolean ownerRow;
    private Boolean guestRow;
    private String sortName;

    private BinderFolder(BoardCollaborator collaborator) {
        this.collaborator = collaborator;
    }

    public static BinderFolder of(BoardCollaborator collaborator) {
        return new BinderFolder(collaborator);
    }

    public static BinderFolder wrap(BoardCollaborator collaborator) {
        return of(collaborator);
    }

    public void setSortMode(boolean sortMode) {
        this.sortMode = sortMode;
        if (!sortMode) {
            pinned = teamRow = adminRow = ownerRow = guestRow = null;
            sortName = null;
        }
    }

    public void setSelected(boolean selected) {
        setSortMode(selected);
    }

    public BoardCollaborator getCollaborator() {
        return collaborator;
    }

    public BoardCollaborator getBinderItem() {
        return collaborator;
    }

    /** The signed-in user's own row. */
    public boolean isPinned() {
        if (!sortMode) return collaborator.isMyself2();
        if (pinned == null) pinned = collaborator.isMyself2();
        return pinned;
    }

    public boolean isSelf() {
        return isPinned();
    }

    /** A member of the organization (not an outside contact). */
    public boolean isTeamRow() {
        if (!sortMode) return collaborator.isInternalUser();
        if (teamRow == null) teamRow = collaborator.isInternalUser();
        return teamRow;
    }

    public boolean isActive() {
        return isTeamRow();
    }

    public boolean isAdminRow() {
        if (!sortMode) return collaborator.isOwnerDelegate();
        if (adminRow == null) adminRow = collaborator.isOwnerDelegate();
        return adminRow;
    }

    public boolean isAdmin() {
        return isAdminRow();
    }

    public boolean isOwner() {
        if (!sortMode) return collaborator.isOwner();
        if (ownerRow == null) ownerRow = collaborator.isOwner();
        return ownerRow;
    }

    public boolean isGuestRow() {
        if (!sortMode) return collaborator.isReadOnly();
        if (guestRow == null) guestRow = collaborator.isReadOnly();
        return guestRow;
    }

    public String getSortName() {
        if (!sortMode) return DisplayNames.preferredName(collaborator);
        if (sortName == null) sortName = DisplayNames.preferredName(collaborator);
        return sortName;
    }

    public String getTitle() {
        return getSortName();
    }
}
