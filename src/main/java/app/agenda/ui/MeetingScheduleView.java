/*
 * Screen callbacks MeetingSchedulePresenter drives: form setup after attach, contact redraws after
 * presence changes, and success, errors and closing after scheduling.
 */
package app.agenda.ui;

import app.contact.ContactInfo;
import app.contact.MeetInfo;

import java.util.List;

import app.page.BaseView;

public interface MeetingScheduleView extends BaseView {
    void onMeetScheduled();
    void showMeetInfo(MeetInfo meet, String yourName);
    void refreshContacts(List<ContactInfo> contactList);
    void updateContacts(List<ContactInfo> pendingContacts);
    void showError(int errorCode, String errorMsg);
    void close();
}
