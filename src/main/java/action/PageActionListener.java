/*
 * Declares only abstract methods, so all behaviour lives in whichever page view implements it, and
 * panels call it without knowing that class. Three members are queries the caller reads a boolean
 * from: isPasswordRequired (for a path), isSignable and isSignPage. Every other member returns
 * void and is a request or a notice. Several members take the same file, path and password values,
 * so a caller can pass one set of data along a chain of these calls.
 */
package action;

import android.os.Bundle;
import android.view.View;

import java.util.List;

import app.model2.BinderPage;
import app.model2.Entity;
import app.model2.FeedEntry;
import app.model2.BoardCollaborator;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.SignDocument;

/**
 * The actions a page's panels and content ask of the page view that hosts them: navigation,
 * the toolbar and panels, signing, playing media, passwords, downloads and page messages.
 */
public interface PageActionListener {
    void openSignatureFlow();

    void onFileRemoved(FileItem file);

    void showWebEditorDialog(int accountType, String joinUrl);

    void startSigning();

    void showUnsupported();

    void onSignClick();

    void openWhiteboard(View container);

    void onDocumentRequestDelete(Entity document);

    /**
     * Takes two separate inputs, plain email strings and board collaborators, and either list can
     * be given on its own.
     */
    void showPasswordDialogResult(List<String> emails, List<BoardCollaborator> userBoard);

    void confirmDeleteSign(Entity document);

    void validatePdfPassword(FileItem file, String path, String password);

    void showDeleteSignDialog();

    void onToolbarVisibilityChanged(boolean isShown);

    boolean isPasswordRequired(String path);

    boolean isSignable();

    void onPlayAudio(String audioPath);

    void updateUIForSign(boolean isMySignDone);

    void showInvalidRequestDialog();

    void onBackClick(View view);

    void closeActivity(View view);

    void onCloseRequested();

    void openSignTarget(FeedEntry feedEntry, Bundle bundle, boolean completed);

    void onPasswordInvalid(FileItem file);

    void openAnnotationConfig(View view);

    void openCommentsScreen(Bundle bd);

    void openPageFlow();

    void showMoreMenu(View view);

    void showSignedToast();

    /**
     * Gets the numeric result code together with the message text, so an implementation can use
     * either one.
     */
    void showErrorToast(int rc, String error);

    boolean isSignPage();

    void showConfirmDialog(String originalFilePassword, FolderItem folder, FileItem destFile, boolean isEmail);

    void onFileReady(FileItem fileItem, String filePath, String password, String destPath);

    void showDiscardDialog();

    void onKeyboardVisible(boolean isVisible);

    void onPlayVideo(String url, String fileName);

    /**
     * Passes the whole download request in one call (source path, its password, destination, cache
     * size, name and type), so the implementation needs no other state to start it.
     */
    void onDownloadRequested(String filePath, String originalFilePassword, String destPath, long cacheSize, String fileName, String fileType);

    void onSignNow(SignDocument signDocument);

    void onShowToolbar();

    void showSnackbarMessage(boolean isSuccess);

    void onSecondaryAction();

    void showHint();

    void onKeyboardChanged(boolean isKeyboardVisible);

    void onSignDocumentSelected(SignDocument doc);

    void hideBottomPanel();

    void resetPanels();

    void onCommentsCountChanged(int commentCount);

    void refreshWorkflowSignees();

    void onSendPageMessage(BinderPage page, String message, String label, String privacy);

    void onActionClick(View view);

    void showUnableToEditAlert();

    void refreshViews();
}
