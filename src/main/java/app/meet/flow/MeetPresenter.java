/*
 * Contract for a presenter that creates and edits meets shown on a MemberListView, with a
 * UserBinder as its subject. It reports editability, recurrence and loading state, converts board
 * collaborators to contact items, validates repeat rules, and saves, updates or deletes a meet,
 * with update and action variants chosen by an int.
 */
package app.meet.flow;

import app.page.Presenter;

import app.contact.ContactInfo;
import app.contact.MeetInfo;

import java.util.List;
import java.util.Map;

import app.model2.BoardCollaborator;
import app.model2.UserBinder;

public interface MeetPresenter extends Presenter<MemberListView, UserBinder> {
    boolean canJoin();

    List<BoardCollaborator> getSelectedMembers();

    boolean isLoading();

    boolean isMeetEditable();

    boolean isRecurring();

    boolean isRepeatValid(MeetInfo meetInfo);

    void saveRepeatMeet(MeetInfo meetInfo, List<ContactInfo> selectedContacts, List<BoardCollaborator> selectedMems);

    void updateMeetWithType(MeetInfo meetInfo, List<ContactInfo> selectedContacts, List<BoardCollaborator> selectedMems, int type);

    String getMeetTitle();

    void onMeetAction(int id);

    void setExtras(Map<String, String> extras);

    void setMeetType(int type);

    List<ContactInfo> toMemberItems(List<BoardCollaborator> members);

    void deleteMeet();

    /** Loads the meet being edited; runs before attachView. */
    void loadBinder(UserBinder binder);

    void saveMeet(MeetInfo meetInfo, List<ContactInfo> inPersonInvitees, List<ContactInfo> mixedInvitees, List<BoardCollaborator> mixedMembers);

    void setMembers(List<ContactInfo> members);
}
