package model;

/** An assignee of a workflow step, that names the member it is assigned to. */
public interface Assignee {

    Member getMember();
}
