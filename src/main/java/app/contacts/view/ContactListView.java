/*
 * Lists the callbacks a contact list page receives for a loaded meeting, closing the page, notices
 * and several error states.
 */
package app.contacts.view;

import app.model2.UserBinder;
import app.page.BaseView;

interface ContactListView extends BaseView {

    void onMeetingLoaded(UserBinder userBinder);

    void closePage();

    void showNoticeDialog();

    void showErrorMessage();

    void showPasswordError();

    void showError(int errorCode, String message);

    void onLoadMeetingFailed(int errorCode);
}
