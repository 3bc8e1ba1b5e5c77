package app.contacts.view;

import app.model2.Board;
import app.page.Presenter;

/**
 * Presenter for a ContactListView, created for a Board.
 */
interface ContactActionView extends Presenter<ContactListView, Board> {

    void showContactDetails(String str, String str2, String str3, String str4);

    void showInviteError(String str, String str2);
}
