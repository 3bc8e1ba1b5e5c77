package app.pager;

import android.os.Bundle;

import java.util.List;

import app.common.Privileges;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.CommentPositionBinder;
import app.model2.Entity;
import app.model2.FileItem;
import policy.AccessPolicy;
import app.model2.FileResource;
import app.model2.FolderItem;
import app.model2.BinderPage;
import app.model2.SignDocument;
import app.model2.SignatureField;
import app.page.Presenter;

/**
 * Presenter contract for a board's pages, with BinderPageListView as the view and Board as the
 * model. Beyond the pages themselves, it exposes file, folder, signature and request operations
 * and the callbacks reporting their changes. Implementations must provide every method; there are
 * no defaults.
 */
public interface BinderPageView extends Presenter<BinderPageListView, Board> {

    void rotatePage(BinderPage page);

    SignDocument getSignatureFile();

    void createTodo(String binderId, List<String> tokens, FileItem doc);

    BinderPage getPageForElement(SignatureField element);

    SignatureField getNextElement(String comment);

    void requestPublicViewUrl(FileItem file);

    Privileges getPrivileges();

    void validatePassword(FileItem file, String path);

    String getInitialsPath();

    void queryBinder(String folderId, FolderItem folder, FileItem file);

    void renameFile(FileItem file, String name);

    void applyElementColors(SignDocument doc, String[] signee, String[] onSign);

    void reloadPages2(SignDocument doc);

    void reload();

    boolean hasAddPermission();

    boolean canCreateSignature();

    void selectFile(FileItem file);

    AccessPolicy getAccessPolicy();

    SignatureField getPageElement(String pageId);

    void resetSignedElements();

    int countUnsignedElements();

    boolean isAllSigned(String password);

    boolean canShare();

    void declineSignature(SignDocument file, String binderId);

    boolean hasPendingAction(String pageId, String pageId1, String pageId2);

    boolean canEditPage(Entity request);

    boolean handleUnknownAction(int requestCode, String imgPath);

    void submitViewTime();

    void deleteFile(FileItem entity);

    void openPage(Entity entity, Bundle content, boolean silence);

    void onSignConfirm(FileItem file, String newRev);

    void submitSelfSign(FileItem file, String newRev);

    void rotatePageIfNeeded(BinderPage page);

    void requestPageUrl(BinderPage page);

    void openFilePicker();

    void shareFile(String username, FileResource resource, Entity request);

    boolean isSignatureRequired();

    void renamePage(BinderPage page, String title);

    void setLocalMode(boolean arg1);

    void addAnnotation(BinderPage page, int x, int y, String binderId, String fileId, long size, List<String> filepath);

    /** Posts the voice comment recorded at path, duration ms long, to the page. */
    void addAudioComment(BinderPage page, String path, long duration);

    void setElementColors(String[] ids, String[] names);

    void exportPages(String binderId, List<BinderPage> pages, boolean isFirstPage);

    boolean canCopyHere();

    boolean hasAnnotatedPages(Entity obj);

    boolean hasCompleteElements();

    void createTodoFromPage(String binderId, List<String> tokens, BinderPage page);

    void onFileDeleted(FileItem file);

    void lockWebEditor(BinderPage page, String fileId, boolean entity, String commentId);

    boolean isBoardOwnerDelegate();

    boolean isPageAccessible();

    void downloadVectorPath(BinderPage page);

    void setPin(String message, String title, boolean finish);

    void moveSignature(BinderPage page, CommentPositionBinder positionBinder, float px, float py);

    void updateWebNote(BinderPage page, String revisionId);

    void loadPageFlow(Entity request);

    boolean isAnnotationEnabled();

    void initSign(SignDocument file, ResultCallback<Void> resultCallback);

    String getSignaturePath();

    String getCurrentUserId();

    boolean isSignableType(BinderPage page);

    void checkBookmark(Entity request);

    void startSignWithAnnotation2(Entity entity, boolean updateList, boolean forceUpdate);

    void loadSignElements();

    SignDocument getCurrentPage();

    void setCurrentPage(BinderPage page);

    void setDisplayPage(Entity page);

    boolean isReady();

    boolean isReadOnly();

    String getFullName();

    void setPreviewMode(boolean previewMode);

    void setRecording(boolean recording);

    void setSessionActive(boolean active);

    /** Fetches the file's content; the view gets it as a ready file. */
    void loadFile(FileItem file);

    /** Starts signing the page's file. */
    void signPage(BinderPage page);

    /** Confirms the signing of the file: submits its signed elements (onSignConfirm). */
    void saveContent(FileItem file, String text);

    /** Saves the value of a form field filled on the page. */
    void saveFieldValue(BinderPage page, String label, boolean signed, String content);

    void selectNote(BinderPage page);

    /** Resets the preview, recording and session state. */
    void resetSettings();

    /** True when the PDF at the path opens only with a password. */
    boolean isPasswordRequired(String path);

    /** Opens the fetched file itself where it can; false leaves it to the caller. */
    boolean openFile(String path, String password, String destPath);

    /** Whether a page may be added, under the name where one is given. */
    boolean canAddNamed(String name);

    /** Refreshes what the action bar offers for the entity. */
    void updateActionBar(Entity entity);

    /** Submits the file for signing. */
    void submitFile(String title, FolderItem folder, FileItem file);
}
