/*
 * Declares what a conversation list screen must offer to the code that drives it. It covers
 * filling, appending and clearing BoardCollaborator items with a page value, loading, refresh and
 * empty-view states, title and count display, and navigation to a chat or board. It also covers
 * confirmations, error messages, candidate contacts, spinners and tips, on top of the shared
 * BaseView operations.
 */
package app.conversation;

import android.content.DialogInterface;
import android.view.View;

import app.model2.Board;
import app.model2.BoardCollaborator;
import app.model2.User;
import app.model2.UserBinder;
import app.page.BaseView;

import java.util.List;

public interface BinderListView extends BaseView {
    void showItems(List<BoardCollaborator> items, int state);

    void appendItems(List<BoardCollaborator> items);

    void clearList();

    void reload();

    void setPage(int page);

    void setLoading(boolean loading);

    void onStart2();

    void setRefreshing(boolean refreshing);

    void showEmptyView();

    void hideEmptyView();

    void showTitle(String title);

    void showCount(int count);

    void dismissDialog();

    void setActionsEnabled(boolean enabled, boolean enabled2);

    void setSearchMode(boolean enabled);

    /**
     * Receives the previous list and page together with the new list and page in one call, so the
     * implementation sees both states at once.
     */
    void showDiff(List<BoardCollaborator> oldList, int oldPage, List<BoardCollaborator> newList, int newPage);

    void openChat(UserBinder userBinder, boolean fallback);

    void openBinder(Board board);

    void showPopup(View view);

    void showConfirm(int messageId, DialogInterface.OnClickListener listener);

    void showCandidates(List<? extends User> contacts);

    void showErrorMessage(int messageId, String action);

    void showSpinner();

    void dismissSpinner();

    void showTip();

    void showConfirmDialogPlaceholderGuard();
}
