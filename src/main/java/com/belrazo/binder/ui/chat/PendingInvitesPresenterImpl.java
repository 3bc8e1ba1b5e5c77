/*
 * Presenter for the pending-request list. initialize builds a BinderFeedsInteractor for a Board
 * that holds only the binder's id, and registers this object as its session listener and on the
 * default EventBus. attachView then subscribes for the pending list and pushes it to the view.
 * Each approve or deny becomes one setFeedStatus call with status 20 or 30, and its callbacks only
 * log. An EventBus payload with code 153 can close the view, and cleanup releases the interactor
 * and unregisters.
 */
package com.belrazo.binder.ui.chat;

import app.model.Payload;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.model2.BoardCollaborator;
import app.model2.Board;
import app.model2.Feed;
import app.model2.UserBinder;

import app.interactor.BinderFeedsInteractor;
import app.interactor.ResultCallback;
import app.interactor.SessionInteractor;

public class PendingInvitesPresenterImpl implements PendingInvitesPresenter, SessionInteractor.SessionListener
{
	private static final String TAG = "i1";
	/**
	 * Null until attachView and after detachView; each path that uses it checks for null first,
	 * including subscription results that arrive after detaching.
	 */
	private ChatItemListView view;

	/**
	 * Null before initialize and after cleanup; attachView, approveInvite and denyInvite then do
	 * nothing.
	 */
	private SessionInteractor inviteService;
	private Board board;

	@Override
	public Board getBinder()
	{
		return board;
	}

	@Override
	public void attachView(ChatItemListView view)
	{
		this.view = view;
		if (inviteService != null)
		{
			inviteService.subscribePendingInvites(new ResultCallback<Collection<Feed>>()
			{
				@Override
				public void onSuccess(Collection<Feed> invitations)
				{
					Log.i(TAG, "subscribePendingInvites(), completed");
					if (PendingInvitesPresenterImpl.this.view != null && invitations != null)
					{
						// Copied into a new ArrayList because the subscription yields a Collection
						// while the view takes a List.
						PendingInvitesPresenterImpl.this.view.setListItems(new ArrayList<>(invitations));
					}
				}

				@Override
				public void onError2(int errorCode, String message)
				{
					Log.e(TAG, "subscribePendingInvites(), errorCode={}, message={}", errorCode, message);
				}
			});
		}
	}

	/**
	 * Added feeds go to updateListItems; updated feeds, in onFeedsUpdated, go to appendListItems.
	 */
	@Override
	public void onFeedsAdded(List<Feed> invitations)
	{
		if (view != null)
		{
			view.updateListItems(invitations);
		}
	}

	@Override
	public void approveInvite(Feed invitation)
	{
		if (inviteService != null && invitation != null)
		{
			// Status 20 approves the request.
			inviteService.setFeedStatus(invitation, 20, new ResultCallback<Void>()
			{
				@Override
				public void onSuccess(Void response)
				{
					Log.i(TAG, "approveInviteRequest(), completed.");
				}

				@Override
				public void onError2(int errorCode, String message)
				{
					Log.i(TAG, "approveInviteRequest(), errorCode={}, message={}", errorCode, message);
				}
			});
		}
	}

	@Override
	public void approveAll(List<Feed> invitations)
	{
		Log.i(TAG, "approveAllRequests()");
		if (invitations != null)
		{
			// One request per feed, in list order, with no batching; null entries are skipped by
			// approveInvite's check.
			for (Feed invite : invitations)
			{
				approveInvite(invite);
			}
		}
	}

	@Override
	public void onFeedsRemoved(List<Feed> items)
	{
	}

	@Override
	public void denyInvite(Feed invitation)
	{
		if (inviteService != null && invitation != null)
		{
			// Status 30 denies the request.
			inviteService.setFeedStatus(invitation, 30, new ResultCallback<Void>()
			{
				@Override
				public void onSuccess(Void response)
				{
					Log.i(TAG, "denyInviteRequest(), completed.");
				}

				@Override
				public void onError2(int errorCode, String message)
				{
					Log.i(TAG, "denyInviteRequest(), errorCode={}, message={}", errorCode, message);
				}

			});
		}
	}

	@Override
	public void onSessionEnded()
	{

	}

	@Override
	public void onFeedsUpdated(List<Feed> invitations)
	{
		if (view != null)
		{
			view.appendListItems(invitations);
		}
	}

	@Override
	public void detachView()
	{
		this.view = null;
	}

	@Override
	public void cleanup()
	{
		Log.i(TAG, "cleanup()");
		if (inviteService != null)
		{
			inviteService.release();
			inviteService = null;
		}
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void denyAll(List<Feed> invitations)
	{
		Log.i(TAG, "denyAllRequests()");
		if (invitations != null)
		{
			for (Feed inv : invitations)
			{
				denyInvite(inv);
			}
		}
	}

	@Subscribe
	public void subscribeEvents(Payload payload)
	{
		// Only code 153 is handled, and its data must be a BoardCollaborator or the cast throws.
		// The view closes when that member is neither an owner delegate nor read-only.
		if (payload.getCode() == 153)
		{
			final BoardCollaborator member = (BoardCollaborator) payload.getData();
			if (member != null && !member.isOwnerDelegate() && !member.isReadOnly())
			{
				if (view != null)
				{
					view.close();
				}
			}
		}
	}

	@Override
	public void initialize(UserBinderVO value)
	{
		// The Board carries only the id. initialize must run before attachView, because the subscription
		// there needs this interactor.
		inviteService = new BinderFeedsInteractor();
		UserBinder binder = value.toUserBinder();
		board = new Board();
		board.setId(binder.getBoardId());
		inviteService.attachBoard(board, this);
		// Call at most once per instance: EventBus throws if the same subscriber registers twice.
		EventBus.getDefault().register(this);
	}

}
