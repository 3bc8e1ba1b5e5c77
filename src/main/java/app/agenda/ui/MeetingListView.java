package app.agenda.ui;

import app.contact.DatedFlag;
import contact.AgendaItem;

import java.util.Date;
import java.util.List;

import app.model2.UserBinder;

import app.page.BaseView;

import app.request.ChatSearchRequest;

/**
 * MeetingListPresenter is declared against this view as Presenter<MeetingListView, Void>.
 */
public interface MeetingListView extends BaseView {

    void showLoading();

    void hideLoading();

    void showMeetingList(List<UserBinder> meets);

    void showAppendedMeetings(List<UserBinder> meets);

    void showRemovedMeetings(List<UserBinder> meets);

    void refreshList();

    void showEmpty();

    void showBoardPage(List<DatedFlag> items, int position);

    void showGroupPage(List<AgendaItem> groups, int position);

    void showBoardItems(List<DatedFlag> items, int count);

    void showMeetingGroups(List<AgendaItem> meets, int type);

    void showTitle(String title);

    void showDate(Date date);

    void showMessage(String message);

    void onMeetingCreated(UserBinder meet);

    void onMeetingRemoved(UserBinder meet);

    void onGroupSelected(ChatSearchRequest request);

    /** Tells a failed request's message; views that show errors otherwise do nothing here. */
    default void showError(String errorMsg) {
    }

    /** Shows the floating action menu; a view without one does nothing. */
    default void showActionMenu() {
    }

    /** Hides the floating action menu; a view without one does nothing. */
    default void hideActionMenu() {
    }
}
