/*
 * Declares what the request list asks of its presenter: the board it was set up with, and
 * approving or denying single feeds or lists of them.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.ui.vo.UserBinderVO;

import java.util.List;

import app.model2.Board;
import app.model2.Feed;
import app.page.Presenter;

public interface PendingInvitesPresenter extends Presenter<ChatItemListView, UserBinderVO>
{
	Board getBinder();

	void approveAll(List<Feed> invitations);
	void approveInvite(Feed invitation);

	void denyInvite(Feed invitation);
	void denyAll(List<Feed> invitations);
}
