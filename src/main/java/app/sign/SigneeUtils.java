package app.sign;

import app.model2.Submission;

/**
 * Checks on the signees of a signature document.
 */
public final class SigneeUtils {

    private SigneeUtils() {
    }

    /** Whether the signee is the signed-in user; a null signee or actor is not. */
    public static boolean isMyself(Submission signee) {
        return signee != null && signee.getActor() != null && signee.getActor().isMyself2();
    }
}
