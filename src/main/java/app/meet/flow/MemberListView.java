/*
 * Screen callbacks driven by MemberListPresenter: showMembers receives the rebuilt list,
 * setSession and setRepeatInfo carry the meeting header, and onMeetingClosed signals closing.
 */
package app.meet.flow;

import app.contact.ContactInfo;
import app.model2.Board;
import app.model2.UserBinder;
import app.page.BaseView;

import java.util.List;

import app.model2.BoardCollaborator;

public interface MemberListView extends BaseView {

    void showMembers(List<BoardCollaborator> members);

    void setRepeatInfo(Board mBoard);

    void setRsvpEnabled(boolean enabled);

    void onPresenceUpdated(List<ContactInfo> contacts);

    void setSession(UserBinder sm, boolean canParticipantCreateMeet);

    void refresh();

    void onMeetingClosed();
}
