package app.pager;

import android.os.Bundle;

import java.util.List;

import app.controller.PageController;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.CommentPositionBinder;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.FileResource;
import app.model2.FolderItem;
import app.model2.BinderPage;
import app.model2.SignDocument;
import app.model2.SignatureElement2;
import app.page.Presenter;

/**
 * Presenter contract for a board's pages, with BinderPageListView as the view and Board as the
 * model. Beyond the pages themselves, it exposes file, folder, signature and request operations
 * and the callbacks reporting their changes. Implementations must provide every method; there are
 * no defaults.
 */
public interface BinderPageView extends Presenter<BinderPageListView, Board> {

    void updatePage(BinderPage page);

    SignDocument getSignDocument();

    void assignSignees(String binderId, List<String> tokens, FileItem doc);

    BinderPage getPageForSignature(SignatureElement2 element);

    SignatureElement2 findSignatureElement(String comment);

    void onFileAdded(FileItem file);

    PageController getPageController();

    void saveFile(FileItem file, String path);

    String getFileId();

    void moveFile(String folderId, FolderItem folder, FileItem file);

    void renameFile(FileItem file, String filepath);

    void sendSignDocument(SignDocument doc, String[] signee, String[] onSign);

    void onSignDocumentLoaded(SignDocument doc);

    void clearPages();

    int getPageCount();

    boolean checkPassword(String password);

    boolean canEdit();

    void showSignature(SignDocument file, String binderId);

    boolean hasPermission(String pageId, String pageId1, String pageId2);

    boolean isSignatureRequest(Entity request);

    boolean handleActivityResult(int requestCode, String imgPath);

    void refreshPages();

    void onFileRemoved(FileItem entity);

    void startRequest(Entity entity, Bundle content, boolean silence);

    void onFileDownloaded(FileItem file, String newRev);

    void onFileUploaded(FileItem file, String newRev);

    void onPageAdded(BinderPage page);

    void onPageRemoved(BinderPage page);

    void hideLoading();

    void applyWorkflowRules(String username, FileResource resource, Entity request);

    boolean isOffline();

    void updatePageTitle(BinderPage page, String title);

    void setEditable(boolean arg1);

    void addAnnotation(BinderPage page, int x, int y, String binderId, String fileId, long size, List<String> filepath);

    void resolveSigners(String[] ids, String[] names);

    void showPages(String binderId, List<BinderPage> pages, boolean isFirstPage);

    boolean isBusy();

    boolean isRequestValid(Entity obj);

    boolean isReadOnly();

    void assignPage(String binderId, List<String> tokens, BinderPage page);

    void onFileReady(FileItem file);

    void showPageComment(BinderPage page, String fileId, boolean entity, String commentId);

    boolean isLoading();

    boolean isAvailable();

    void onPageChanged(BinderPage page);

    void showMessage(String message, String title, boolean finish);

    void placeSignature(BinderPage page, CommentPositionBinder positionBinder, float px, float py);

    void onPageUpdated(BinderPage page, String revisionId);

    void onRequestCanceled(Entity request);

    boolean isMember();

    void requestSignature(SignDocument file, ResultCallback<Void> resultCallback);

    String getBoardId();

    String getCurrentUserId();

    boolean isPageEditable(BinderPage page);

    void onRequestSent(Entity request);

    void updateRequest(Entity entity, boolean updateList, boolean forceUpdate);
}
