/*
 * Declares a Presenter typed by MeetingScheduleView and Long that takes the meet, team contacts,
 * binder and inviters through showDetails, shows items, and reports its editable, loading and
 * refreshing state.
 */
package app.agenda.ui;

import app.page.Presenter;

import app.contact.ContactInfo;
import app.contact.MeetInfo;

import app.model2.BoardCollaborator;
import app.model2.UserBinder;

import java.util.List;

public interface BinderView extends Presenter<MeetingScheduleView, Long> {

    void showDetails(MeetInfo binderInfo,
                     List<ContactInfo> scheduleTeams,
                     UserBinder selectedBinderProfile,
                     List<BoardCollaborator> inviters);

    void showItems(List<ContactInfo> items);

    boolean isEditable();

    boolean isLoading();

    boolean isRefreshing();
}
