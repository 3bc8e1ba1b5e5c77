/*
 * Callback contract through which a binder page presenter drives its screen. It lists files,
 * pages, entities, team members and bot tags, and reports failures, most of them as an int paired
 * with a String. It shows signature documents and their submitted, declined, refreshed or invalid
 * states, and opens files, feeds, pickers, editors and web content. It also toggles sign button,
 * actions, pin and bookmark state, and hides progress. Methods that report editor, download or URL
 * results take the page or file together with a pair of id strings. The interface declares no
 * order in which its calls must come.
 */
package app.pager;

import app.model2.BoardCollaborator;
import app.model2.BinderPage;
import app.model2.Entity;
import app.model2.FeedEntry;
import app.model2.FeedTag;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.SignDocument;
import app.model2.UserBinder;
import app.page.BaseView;

import android.os.Bundle;

import java.util.List;

public interface BinderPageListView extends BaseView {
    void showTeamsList(List<BoardCollaborator> members);

    void showShareError(int i, String s);

    void showFileDeleted(FileItem file);

    void showPublicUrlError(int i, String s);

    void closeTodoDialog();

    void onRefresh();

    void onSelectionChanged(Entity entity);

    void onAnnotationsAdded(List<String> add, List<BoardCollaborator> remove);

    void onSigneeChanged(Entity entity);

    void openDownloadedFile(FileItem file, String oldId, String newId);

    void onMoveFailed();

    void onBinderLoaded(SignDocument fileItem);

    void onSignatureFileUpdated(SignDocument file, boolean b);

    void setPinState(boolean b);

    void showFiles(List<FileItem> fileItems);

    void onSelfSignSubmitted();

    void showPageEditor(BinderPage page, String oldId, String newId);

    void clearSelection();

    void onFileSelected(FileItem file);

    void openFeed(FeedEntry feed, Bundle bundle, boolean asEntity);

    void onFileDeleted(FileItem file);

    void onFilesAdded(UserBinder binders);

    void onFilesMoved(UserBinder userBinder);

    void showPageUrlError(int i, String s);

    void showWebContent(BinderPage page, String revisionId, String newId);

    void showRotateDialog(BinderPage page);

    void openPicker(Bundle bundle);

    void onSignatureSubmitted();

    void showTodoError(int i, String s);

    void refreshFiles();

    void showEditorError(int i, String s);

    /**
     * Receives the binder id, folder and parent file that the failed query was made for, plus a
     * flag.
     */
    void onBinderQueryFailed(String binderId, FolderItem folder, FileItem parent, boolean para);

    void showPublicUrl(FileItem file, String oldId, String newId, String attach);

    void refreshPages();

    void onSignatureFileRefreshed(SignDocument fileItem);

    void setSignButtonEnabled(boolean b);

    void showEmptyState();

    void refreshSignatureView();

    void setActionsEnabled(boolean b);

    void shareLink(String oldId, String newId, FileItem file);

    void showSignatureFile(SignDocument fileItem);

    void showConflict();

    void showCopyError(int i, String s);

    void showEditorLocked();

    void showBots(List<FeedTag> tags);

    void setCount(int i);

    void showSignatureFileCreated(SignDocument file, String errorMessage);

    void onPageUpdated(BinderPage page);

    void showError2();

    void showEntities(List<Entity> items);

    void showPageUrl(BinderPage page, String oldId, String newId, String attach);

    void refreshPrivileges();

    void hideProgress();

    void showInvalidSignature();

    void showSignatureLoadError(SignDocument file);

    void showNotAllowed();

    void showSocialSuspended();

    void showPages(List<BinderPage> pages);

    void showPasswordDialog(FileItem file);

    void onSignatureDeclined();

    void onDataChanged();

    /** The comment flow of the page, with this id, changed: shows it again. */
    void refreshFlow(String flowId);

    /** Shows whether the page's flow is bookmarked. */
    void setBookmarkChecked(boolean checked);
}
