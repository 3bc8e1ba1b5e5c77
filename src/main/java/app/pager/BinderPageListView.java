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

/**
 * View contract for a board's page and file list. Several messages take an int together with a
 * String. The file, page and sign-document callbacks report changes made elsewhere, and the old
 * and new id pairs let the list replace an entry in place. Implementations must provide every
 * method.
 */
public interface BinderPageListView extends BaseView {
    void showMembers(List<BoardCollaborator> members);

    void showWarning(int i, String s);

    void onFileAdded(FileItem file);

    void showInfo(int i, String s);

    void hideKeyboard();

    void onRefresh();

    void onEntityAdded(Entity entity);

    void updateMembers(List<String> add, List<BoardCollaborator> remove);

    void onEntityRemoved(Entity entity);

    void onFileUpdated(FileItem file, String oldId, String newId);

    void refreshList();

    void onSignDocumentSaved(SignDocument fileItem);

    void setSignDocumentStatus(SignDocument file, boolean b);

    void setRefreshing(boolean b);

    void showFiles(List<FileItem> fileItems);

    void showSearch();

    void onPageChanged(BinderPage page, String oldId, String newId);

    void clearSelection();

    void onFileSelected(FileItem file);

    void openFeed(FeedEntry feed, Bundle bundle, boolean asEntity);

    void onFileDeleted(FileItem file);

    void setBinder(UserBinder binders);

    void onBinderUpdated(UserBinder userBinder);

    void showAlert(int i, String s);

    void onPageUpdated(BinderPage page, String revisionId, String newId);

    void onPageOpened(BinderPage page);

    void restoreState(Bundle bundle);

    void close();

    void showToast(int i, String s);

    void clearList();

    void showError(int i, String s);

    void openFolder(String binderId, FolderItem folder, FileItem parent, boolean para);

    void onFileRenamed(FileItem file, String oldId, String newId, String attach);

    void dismissDialog();

    void onSignDocumentDeleted(SignDocument fileItem);

    void setLoading(boolean b);

    void showEmptyState();

    void refresh();

    void setActionsEnabled(boolean b);

    void onNameChanged(String oldId, String newId, FileItem file);

    void onSignDocumentUpdated(SignDocument fileItem);

    void onDataLoaded();

    void showNotice(int i, String s);

    void showNoNetwork();

    void showTags(List<FeedTag> tags);

    void setCount(int i);

    void onSignDocumentFailed(SignDocument file, String errorMessage);

    void onPageSelected(BinderPage page);

    void hideLoadingIndicator();

    void showEntities(List<Entity> items);

    void onPageAnnotated(BinderPage page, String oldId, String newId, String attach);

    void showEmpty();

    void hideProgress();

    void showRetry();

    void onSignStarted(SignDocument file);

    void showSuccess();
}
