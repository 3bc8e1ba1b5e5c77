package users;

import model.Assignee;
import model.Member;

/** Checks on workflow assignees. */
public final class AssigneeUtils {

    private AssigneeUtils() {
    }

    /** Whether the member the assignee names is deactivated; false without a member. */
    public static boolean isDeactivated(Assignee assignee) {
        Member member = assignee.getMember();
        return member != null && member.isDeactivated();
    }
}
