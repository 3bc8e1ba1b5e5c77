package app.board;

import java.util.ArrayList;
import java.util.List;

import app.model2.BoardCollaborator;

/**
 * Keeps the members that are shown in a chat's member list.
 */
public final class MemberFilter {

    private MemberFilter() {
    }

    /**
     * Drops members whose user was deleted and members who rejected the invitation.
     */
    public static List<BoardCollaborator> filter(List<BoardCollaborator> members) {
        List<BoardCollaborator> result = new ArrayList<>();
        if (members != null) {
            for (BoardCollaborator member : members) {
                if (member != null && !member.isBoardUserDeleted() && !member.isRejected()) {
                    result.add(member);
                }
            }
        }
        return result;
    }
}
