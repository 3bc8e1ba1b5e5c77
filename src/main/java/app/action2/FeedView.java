/*
 * Display contract that a feed screen implements and its controller calls: feed lists, loading,
 * empty and error states, dialogs, toolbar updates and navigation events all arrive through these
 * methods. The implementing view decides how each one is rendered.
 */
package app.action2;

import java.util.List;

import app.page.BaseView;

import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FeedEntry;
import app.model2.FeedTag;
import app.model2.FileItem;

public interface FeedView extends BaseView {
  void showFeed(FeedEntry feedEntry);

  void showItem(Entity todo);

  /**
   * showFeeds and setListData pass a whole list, while addFeeds, updateFeeds and removeFeeds each
   * pass a list for that operation.
   */
  void showFeeds(List<Feed> feeds);

  void showPinned(List<Feed> pinned);

  void showNewFeeds(List<Feed> feeds);

  void showRetry();

  void showStatus(int i, String status);

  void showTags(List<FeedTag> feedTags);

  void showEmpty();

  void hideEmpty();

  void showProgress();

  void showError(String error);

  void setRefreshing(boolean refreshing);

  void showDialog();

  void dismissDialog();

  void clearItems();

  void showHeaderBar();

  void showLoading();

  void hideLoading();

  void showFiles(List<BoardCollaborator> files);

  void hidePanel();

  void showMedia(List<BoardCollaborator> files);

  void showSection(FileItem section);

  void showCategories(List<String> categories, List<BoardCollaborator> defCategories);

  void showSearchResults(List<Feed> feeds);

  void setEnabled(boolean enabled);

  void addFeeds(List<Feed> list);

  void updateFeeds(List<Feed> list);

  void removeFeeds(List<Feed> list);

  void setListData(List<Feed> list);

  void notifyDataChanged();

  void onOperationNotSupported();

  void onReminderUpdated();

  void refreshUi();

  void showPinMessage(boolean isPin);

  void openUrl(String url);

  void onPagesUpdated();

  void onAssigneesUpdated();

  void close();

  void showCloseAlert();

  /**
   * Overload of showError(String) that also carries an integer error code.
   */
  void showError(int errorCode, String errorMessage);

  void onObjectDeleted();

  void onFlowCompleted();

  void onAddFileControlChanged(String id, boolean hasAddFile);

  void onBinderUpdated();

  void updateToolbar();

  void refreshAttachButton();

  void showUnavailableAlert();
}
