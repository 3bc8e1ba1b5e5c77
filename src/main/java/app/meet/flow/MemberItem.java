/*
 * Wraps one member with a lazily cached display name and an optional RSVP answer, where null means
 * no answer is known.
 */
package app.meet.flow;

import app.media2.DisplayNames;

import app.model2.User;

public class MemberItem<T extends User> {
    private String name;
    private Boolean rsvp = null;

    private T member;

    public MemberItem(T member) {
        this.member = member;
    }

    public static MemberItem<User> of(User member) {
        return new MemberItem<>(member);
    }

    /**
     * Computes the name on the first call and caches it. A null member caches the empty string.
     */
    public String getName() {
        if (name != null) {
            return name;
        }
        if (member == null) {
            name = "";
            return name;
        }
        if (member instanceof User) {
            name = DisplayNames.fallbackName(member);
        }
        return name;
    }

    public T getMember() {
        return member;
    }


    public Boolean getRsvp() {
        return rsvp;
    }

    public void setRsvp(Boolean rsvp) {
        this.rsvp = rsvp;
    }
}
