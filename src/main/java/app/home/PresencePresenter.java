/*
 * Presenter for a PresenceView, taking no init data, with resume().
 */
package app.home;

import app.page.Presenter;

public interface PresencePresenter extends Presenter<PresenceView, Void> {
	void resume();
}
