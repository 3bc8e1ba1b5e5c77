/*
 * Contract a meeting-list presenter offers its MeetingListView: loading and paging the list,
 * filtering by a date, tracking selection, and acting on single meetings; the list can also
 * refresh itself when auto refresh is on.
 */
package app.agenda.ui;

import app.page.Presenter;

import java.util.Date;

import app.model2.UserBinder;

import app.request.ChatSearchRequest;

public interface MeetingListPresenter extends Presenter<MeetingListView, Void> {

    void refresh();

    void setDate(Date date);

    Date getDate();

    void setMeetingSelected(UserBinder item, boolean isSelected);

    long getLastSyncTime();

    void deleteMeeting(UserBinder item);

    void joinMeeting(UserBinder item);

    void startMeeting(UserBinder item);

    void moveMeeting(UserBinder item, ChatSearchRequest type);

    void setAutoRefresh(boolean isEnabled);

    void getTitle();

    void clearSelection();

    boolean hasMore();

    void loadMore();
}
