package member;

import app.model2.User;

/** A reference to a member, as handed to a member click handler. */
public class MemberRef {

    private final User user;

    public MemberRef(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
