/*
 * Declares what ConversationMembersFragment asks of its presenter, which is bound to a
 * ConversationSettingsView and initialized with a UserBinder: member lists and the member map,
 * permission checks, presence queries, promotion and removal.
 */
package app.conversation;

import app.media2.ActionEntry;

import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.User;
import app.model2.UserBinder;

import app.page.Presenter;

import java.util.List;
import java.util.Map;

public interface ConversationMembersPresenter extends Presenter<ConversationSettingsView, UserBinder> {
    boolean isBinderGroup();

    Map<String, ActionEntry> getMembersById();

    Board getBinderInfo();

    void setGuest(boolean isGuest);

    List<BoardCollaborator> getMembers();

    <T extends User> void queryPresence(List<T> members);

    void promoteMember(BoardCollaborator collaborator);

    void removeMember(BoardCollaborator collaborator);

    boolean canAddMembers();
}
