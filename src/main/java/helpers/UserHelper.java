package helpers;

import app.media2.DisplayNames;
import app.model2.User;
import model.Member;

/** Names of members as the chat shows them. */
public final class UserHelper {

    private UserHelper() {
    }

    /** The member's full display name; "" for a member that is not a user. */
    public static String getMemberName(Member member) {
        return member instanceof User ? DisplayNames.userFullName((User) member) : "";
    }
}
