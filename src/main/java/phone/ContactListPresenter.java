/*
 * Picker presenter: needs no initialization data and drives a ContactListView.
 */
package phone;

import app.page.Presenter;

public interface ContactListPresenter extends Presenter<ContactListView, Void> {

}
