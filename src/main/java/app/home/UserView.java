/*
 * View that shows a user either as a binder or as a member with presence data.
 */
package app.home;

import app.interactor.PresenceInteractor;

import app.model2.CurrentUser;

import app.page.BaseView;

public interface UserView extends BaseView {
	void showBinder(CurrentUser user);

	void showMember(PresenceInteractor.PresenceData presenceData, CurrentUser user);
}
