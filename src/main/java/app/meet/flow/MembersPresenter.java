/*
 * Presenter contract for the meeting member list: binder and restart setup, presence queries for
 * given items, and member removal.
 */
package app.meet.flow;

import app.model2.BoardCollaborator;
import app.model2.UserBinder;

import app.page.Presenter;

import java.util.List;

public interface MembersPresenter extends Presenter<MembersView, UserBinder> {
    void setBinder(UserBinder binder);

    void setRestarted(boolean restarted);

    void queryPresence(List<MemberItem> items);

    void removeMember(BoardCollaborator member);
}
