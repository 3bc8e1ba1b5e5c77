/*
 * Detail-screen presenter: takes a String[] preselection and places the call.
 */
package phone;

import app.page.Presenter;

public interface ContactDetailPresenter extends Presenter<ContactDetailView, String []> {
    void callWithLocation(String number);
}
