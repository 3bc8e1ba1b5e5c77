/*
 * Declares what a file screen can ask of its binder's file list: moving between folders, checking
 * permissions, fetching public view links, and adding, renaming, moving, copying, deleting or
 * downloading files and folders. Only the permission checks and getCurrentFolder return a value.
 * The other requests return nothing, so their outcome has to reach the screen some other way.
 */
package app.annotation;

import android.content.Context;

import java.util.List;

import app.model2.BinderPage;
import app.model2.Board;
import app.model2.FileItem;
import app.model2.FileResource;
import app.model2.FolderItem;
import app.model2.SignDocument;

/**
 * A binder's file list as its screen drives it (FilesPresenter): the current folder and the file
 * and folder operations.
 */
public interface BinderFolder {

    void navigateToParentFolder();

    void reloadCurrentFolder();

    FolderItem getCurrentFolder();

    void setCurrentFolder(FolderItem currentFolder);

    boolean isCopyMoveAllowed();

    boolean isShareAllowed();

    boolean hasBoardOwnerDelegateFlag();

    void fetchPublicViewUrlForShare(String binderId, FileResource resource, FileItem file);

    void requestPublicViewUrlForElements(String url, List<BinderPage> pageList, boolean isMedia);

    void requestPublicViewUrl(FileItem file);

    void requestFolderPublicViewUrl(FolderItem folder);

    boolean canManageBinder();

    boolean canAddFiles();

    void syncLocalBoard(String forTitle);

    /**
     * The pending copy and move lists are set before a destination is picked, and
     * FilesContentFragment sets them just before it opens the folder picker.
     */
    void setPendingCopyFiles(List<FileItem> files);

    void setPendingMoveFiles(List<FileItem> files);

    void downloadFiles(List<FileItem> files, Context context);

    void updatePin(String keyName, String keyValue, boolean flag);

    void deleteFiles(List<FileItem> files);

    void renameFile(FileItem file, String newName);

    void renameFolder(FolderItem folder, String title);

    void deleteFolder(FolderItem folder);

    void declineSignature(SignDocument signature, String reason);

    void cancelUpload(FileItem file);

    /**
     * FilesContentFragment calls this in onCreate with a Board that carries only the board id,
     * before it attaches any view.
     */
    void setBinder(Board binder);

    void release();
}
