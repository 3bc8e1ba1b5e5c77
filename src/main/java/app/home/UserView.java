package app.home;

import app.interactor.PresenceInteractor;

import app.model2.GroupMember2;

import app.page.BaseView;

public interface UserView extends BaseView {
	void showBinder(GroupMember2 user);

	void showMember(PresenceInteractor.PresenceData presenceData, GroupMember2 user);
}
