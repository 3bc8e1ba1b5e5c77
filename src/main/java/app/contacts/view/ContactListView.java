package app.contacts.view;

import app.model2.UserBinder;
import app.page.BaseView;

/**
 * View contract covering the contact list, loading, empty and error states.
 */
interface ContactListView extends BaseView {

    void showContact(UserBinder userBinder);

    void showContactList();

    void showEmptyState();

    void refreshList();

    void hideLoadingProgress();

    void showError(int c, String str);

    void showLoadingProgress(int i);
}
