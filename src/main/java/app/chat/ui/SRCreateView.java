/*
 * Callbacks a presenter uses to drive the screen: loading, empty and warning states, errors and
 * access denials, and lists of channels, members, files and feed items added or removed.
 */
package app.chat.ui;

import java.util.List;

import app.model2.Feed;
import app.model2.FileItem;
import app.page.BaseView;

public interface SRCreateView extends BaseView {

    void showChannels(List<Feed> channels);

    void showLoading();

    void showEmptyState();

    void showWarning();

    /**
     * showError carries both a code and a message, while showErrorCode takes only the code.
     */
    void showError(int errorCode, String errorMsg);

    void hideLoading();

    void showPermissionDenied();

    void showAccessDenied();

    void showErrorCode(int errorCode);

    void showMembers(List<Feed> connections);

    void showSelectedChannels(List<Feed> channels);

    void showSubFiles(List<FileItem> baseObjects);

    void showAddedItems(List<Feed> baseObjects);

    void showRemovedItems(List<Feed> baseObjects);

    void showBinderDeleted();
}
