/*
 * Presenter for a UserView, with no init data and no extra methods.
 */
package app.home;

import app.page.Presenter;

public interface UserPresenter extends Presenter<UserView, Void> {

}
