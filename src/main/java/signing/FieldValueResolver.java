package signing;

import android.text.TextUtils;

import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.Feed;
import app.model2.Submission;
import app.model2.User;
import app.model2.Workflow;

/**
 * Reads the values that status texts and edit checks show for signing and workflow feeds.
 */
public class FieldValueResolver {

    /** True when the signee is the current user. */
    public static boolean isMyTurn(Submission signee) {
        if (signee == null) {
            return false;
        }
        User actor = signee.getActor();
        return actor != null && actor.isMyself2();
    }

    /** True when the signee waiting is the current user, as isMyTurn. */
    public static boolean isPendingSignee(Submission signee) {
        return isMyTurn(signee);
    }

    /** True when the signee is the current user, as isMyTurn. */
    public static boolean isCurrentUser(Submission signee) {
        return isMyTurn(signee);
    }

    /** The board's member entry for the user, as resolve. */
    public static User resolveUser(String boardId, User user) {
        return resolve(boardId, user);
    }

    /** True when the signee submitted without signing any element, which is how a decline is kept. */
    public static boolean isDeclined(Submission signee) {
        return signee != null && signee.isSubmitted() && signee.getSubmittedElementsCount() == 0;
    }

    /** True when a field holds a value: null and "" hold none. */
    public static boolean hasValue(String value) {
        return value != null && !value.isEmpty();
    }

    /** The name of the feed's workflow; "" when the feed has none. */
    public static String getWorkflowTitle(Feed feed) {
        Workflow workflow = feed.getWorkflow();
        return workflow != null ? workflow.getName() : "";
    }

    /**
     * The board's member entry for the user, which carries the user's state in that board; the
     * user itself when the board has no such member.
     */
    public static User resolve(String boardId, User user) {
        if (user == null || TextUtils.isEmpty(boardId)) {
            return user;
        }
        for (BoardCollaborator member : new Board(boardId).getUsers()) {
            if (TextUtils.equals(member.getUserId(), user.getUserId())) {
                return member;
            }
        }
        return user;
    }

    /** The name of the file that the feed shares; "" when it has none. */
    public static String resolveFileName(Feed feed) {
        String name = feed.getFileName();
        return name != null ? name : "";
    }

    /** Whether an element of this svg tag type is a signature field (signature 60, initials 70, 120). */
    public static boolean isSignatureType(int svgTagType) {
        return svgTagType == 60 || svgTagType == 70 || svgTagType == 120;
    }
}
