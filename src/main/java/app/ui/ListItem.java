/*
 * Wraps one list row: either a user relation, or a binder with its collaborator stats, while the
 * no-argument instance serves as the adapter's header. Title, time values, equals and hashCode all
 * look at the relation first and the binder second.
 */
package app.ui;

import app.media2.BinderUtil;
import app.media2.DisplayNames;

import app.model2.BoardCollaborator;
import app.model2.UserBinder;
import app.model2.UserRelation;

public class ListItem {

    private UserBinder binder;

    private UserRelation relation;

    private BoardCollaborator collaborator;

    public ListItem() {
    }

    public BoardCollaborator getStats() {
        return collaborator;
    }

    /**
     * The header, with neither relation nor binder set, gets an empty title.
     */
    public String getTitle() {
        String title = "";
        if (relation != null)
            title = DisplayNames.fallbackName(relation);
        else if (binder != null)
            title = BinderUtil.getMeetTitle(binder);
        return title;
    }

    /**
     * Falls back from the relation's invited time to the collaborator's, then to 0; a relation
     * with invited time 0 and stats holding 1700 yields 1700. The binder branch reads the
     * collaborator directly, so binder items need non-null stats.
     */
    public long getSize() {
        long size = 0;
        if (relation != null) {
            size = relation.getInvitedTime();
            if (size > 0) {
            } else if (collaborator != null) {
                size = collaborator.getInvitedTime();
            } else {
                size = 0;
            }
        } else if (binder != null) {
            size = collaborator.getInvitedTime();
        }
        return size;
    }

    /**
     * Same fallback chain as getSize, except the last step uses the relation's created time instead of
     * 0.
     */
    public long getTotalSize() {
        long total = 0;
        if (relation != null) {
            total = relation.getInvitedTime();
            if (total > 0) {

            } else if (collaborator != null) {
                total = collaborator.getInvitedTime();
            } else {
                total = relation.getCreatedTime();
            }
        } else if (binder != null) {
            total = collaborator.getInvitedTime();
        }
        return total;
    }

    public UserBinder getFolder() {
        return binder;
    }

    public UserRelation getDocument() {
        return relation;
    }

    /**
     * Items match on the wrapped relation, or failing that the binder; two items wrapping neither
     * are equal only when they are the same instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        //null и тип должны совпадать
        if (o != null && getClass() == o.getClass()) {
            if (relation != null) {
                return relation.equals(((ListItem) o).getDocument());
            } else if (binder != null) {
                return binder.equals(((ListItem) o).getFolder());
            }
        }
        return false;
    }

    public void setStats(BoardCollaborator collaborator) {
        this.collaborator = collaborator;
    }

    /**
     * Hashes the same field that equals compares, keeping the two consistent for the adapter's
     * state map; items wrapping neither fall back to identity.
     */
    @Override
    public int hashCode() {
        if (relation != null) {
            return relation.hashCode();
        } else if (binder != null) {
            return binder.hashCode();
        }
        return super.hashCode();
    }

    public ListItem(UserBinder binder, BoardCollaborator collaborator) {
        this.binder = binder;
        this.collaborator = collaborator;
    }

    public ListItem(UserRelation relation) {
        this.relation = relation;
    }

}
