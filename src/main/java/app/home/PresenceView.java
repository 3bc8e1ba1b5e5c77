/*
 * View contract that is handed presence data to display.
 */
package app.home;

import app.interactor.PresenceInteractor;

import app.page.BaseView;

public interface PresenceView extends BaseView {

	void showPresence(PresenceInteractor.PresenceData presenceData);
}
