/*
 * Declares callbacks that all return void, so information flows one way, into the screen. The
 * success and failure of a request arrive through separate methods, such as onFilesCopied and
 * onCopyFailed, or showPublicViewUrl and showPublicViewUrlError.
 */
package app.annotation;

import java.io.File;
import java.util.List;

import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.FeedTag;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.UserBinder;

/**
 * The screen that FilesPresenter drives: a binder's file list, its folders, and the results of
 * copy, move, share, download, pin and decline requests.
 */
public interface WorkflowRules {

    void showLoading();

    void hideLoading();

    void onOperationStarted();

    void onFilesCopied(UserBinder binder);

    void onCopyFailed();

    void onFilesMoved(UserBinder binder);

    void onMoveFailed();

    void onShareLinksLoaded(List<FeedTag> links);

    void onShareStateChanged();

    /**
     * Takes a numeric error code together with a message, the same pair that
     * showPublicViewUrlError receives alongside its item.
     */
    void showError(int errorCode, String message);

    void showShareUrl(String url, String fileName, FileItem file);

    void onCollaboratorsLoaded(List<BoardCollaborator> members);

    void onCurrentFolderChanged(FolderItem folder);

    /**
     * Receives both the previous and the new folder, unlike onCurrentFolderChanged, which gets
     * only one.
     */
    void onFolderChanged(FolderItem oldFolder, FolderItem newFolder);

    void setUploadEnabled(boolean enabled);

    void showFolderActions(FolderItem folder);

    /**
     * Files and folders arrive as two separate lists rather than one mixed list.
     */
    void showItems(List<FileItem> files, List<FolderItem> folders);

    void onFileOrderChanged();

    void onFilesCreated(List<? extends FileItem> files);

    void onFoldersCreated(List<? extends FolderItem> folders);

    void onFilesUpdated(List<? extends FileItem> files);

    void onFoldersUpdated(List<? extends FolderItem> folders);

    void onFoldersDeleted(List<? extends FolderItem> folders);

    void onFilesDeleted(List<? extends FileItem> files);

    /**
     * The entity is passed back with its view, thumbnail and download URLs, so the result can be
     * tied to the row that asked for it.
     */
    void showPublicViewUrl(Entity item, String viewUrl, String thumbUrl, String downloadUrl);

    void showPublicViewUrlError(Entity item, int errorCode, String message);

    void showDownloadedFiles(List<File> files);

    void setPinned(boolean pinned);

    void showFolderNotEmpty();

    void onSignatureNotFound();

    void onDeclineFailed();

    void resetSelection();
}
