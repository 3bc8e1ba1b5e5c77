/*
 * Declares the contract for a view that shows a binder's feeds and state. It covers replacing or
 * extending the feed list, binder, member and title updates, loading and progress indicators,
 * dialogs, toasts and error reporting, and permission and menu switches. All but four members are
 * abstract. Those four default methods forward to showFailure, updateStatus or showSpinner, so
 * implementing those three also defines the defaults.
 */
package com.belrazo.binder.ui.chat;

import app.page.BaseView;

import android.view.View;

import java.util.List;

import app.interactor.BoardFlowApi;
import app.model2.BoardCollaborator;
import app.model2.Board;
import app.model2.BinderPage;
import app.model2.Entity;
import app.model2.FeedTag;
import app.model2.FileItem;
import app.model2.Feed;
import app.model2.Note;
import app.model2.UserBinder;

public interface PendingInvitesView extends BaseView
{

	void appendListItems(List<Feed> invitations);

	void updateListItems(List<Feed> invitations);

	void setListItems(List<Feed> invitations);

	void updateBinder(UserBinder mxGroup, boolean delay);

	void updateBinderState(UserBinder mxGroup, boolean delay);

	void showBinder(UserBinder mxGroup);

	void showArchiveResult(boolean enable);

	void setTitleRes(int resId);

	void setHasOptions(boolean hasOptions);

	void showMenu(View anchor);

	void setButtonsEnabled(boolean enable, int type);

	void showLoading();

	void finishLoading();

	void showInviteDetail(Feed invite, String confirmText, String cancelText, String titleText);

	void showToast(String message);

	void showAlert(int id, String title, boolean showRetry);

	void hideProgress();

	void setProgressVisible(boolean visible);

	void setPermissions(boolean inviteVisible, boolean membersVisible, boolean participantVisible, boolean invitePeopleVisible);

	void setItemCount(int count);
	void setSortOrder(int order);
	void setDeadline(long deadline);

	void notifyItemsChanged(List<Feed> invitations, boolean refreshUI);

	void removeInvite(Feed feed);

	void updateChat(Board board, boolean preventListScrolling);
	void showChat(Board board);
	void setFooterVisible(boolean visible);
	boolean hasPendingInvites();
	void showNoInvites();
	void showEmptyList();
	void showInviteList(List<Feed> feeds, boolean showNew, boolean reset);
	void showFailure(int id, String title);
	void showErrorCode(int errorCode, String title);
	void showWarning(int errorCode, String title);
	void onResultSelected(BoardFlowApi.FlowHolder holder);
	void showInviteResult(String title, String type, FileItem pdfFile);
	void showSpinner();
	void showInviteDialog(FileItem pdfFile,List<BinderPage> pages,final String confirmText,final String title,final String ownerName);
	void showInviteItem(Feed feed);
	void showEmailGroup(List<String> emails,boolean refreshUI);
	void showRequest(Note inviteNote);
	void showContacts(List<FeedTag> uniqueUserTags);
	void showCandidates(List<String> selectedEmailList, List<BoardCollaborator> selectedUser);
	void showUsers(List<BoardCollaborator> items);

	void setRefreshing(boolean showTip);
	void showRetryButton();
	void showMessage(String link);
	void showResult(int errorCode, boolean retry, String title);
	void hideEmptyState();
	void dismissDialog();
	void clearSelection();

	void refreshData();

	void updateStatus(Entity binder, boolean refreshUI);
	void updateMember(BoardCollaborator member, long feedTimestamp);
	void onBinderNameChanged(String name);
	void onFilesMoveFailed();
	void setSocialSuspended(boolean suspended);
	void updateInputState(boolean enabled);
	void onBinderReady();
	void showTitle(String title);
	void onCopyFailed();
	void onUploadStarted();
	void onPinChanged(boolean pinned);


	/** A share link could not be fetched: told as a failed URL request. */
	default void onShareUrlFailed(int errorCode, String message) {
		// Same mapping as onPublicUrlFailed below: the error code fills showFailure's id parameter
		// and the message its title parameter.
		showFailure(errorCode, message);
	}

	/** A public view link could not be fetched: told as a failed URL request. */
	default void onPublicUrlFailed(int errorCode, String message) {
		showFailure(errorCode, message);
	}

	/** Scrolls to the feed, as updateStatus does for a binder-level change. */
	default void highlightFeed(Feed feed) {
		// The feed is passed as the Entity that updateStatus takes, always with refreshUI set to
		// false.
		updateStatus(feed, false);
	}

	/** The binder is up to date: the refresh indicator stops and a deferred scroll runs. */
	default void onUpToDate() {
		// Passes no data and forwards straight to showSpinner, so an implementation's showSpinner
		// decides everything this does.
		showSpinner();
	}
}
