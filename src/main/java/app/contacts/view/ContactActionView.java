/*
 * Declares what a presenter bound to a contact list view and a board can show: contact details or
 * an invite error.
 */
package app.contacts.view;

import app.model2.Board;
import app.page.Presenter;

interface ContactActionView extends Presenter<ContactListView, Board> {

    void showContactDetails(String email, String name, String password, String sessionCode);

    void showInviteError(String sessionCode, String password);
}
