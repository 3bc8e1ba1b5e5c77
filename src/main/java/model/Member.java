package model;

/** A member named on a workflow's assignee: a user of the binder. */
public interface Member {

    /** Whether the member's account is deactivated. */
    boolean isDeactivated();
}
