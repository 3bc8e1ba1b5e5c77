package app.esign;

import com.belrazo.util.Log;

import app.action2.BaseFlowPresenter;
import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.BoardInteractor;
import app.interactor.ResultCallback;
import app.interactor.SignatureInteractorImpl;
import app.interactor.ViewTokenInteractor;
import app.model2.Board;
import app.model2.BinderPage;
import app.model2.FeedEntry;
import app.model2.FileItem;
import app.model2.Folder;
import app.conversation.MeetEditModel;
import app.model2.SignDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.text.StringUtils;

/**
 * Presenter for one signature file (the base object). It listens to board events and drives
 * ESignView. eSignApi is null after release().
 */
public class ESignPresenter extends BaseFlowPresenter<ESignView, SignDocument> implements BoardInteractor.SignDocumentListener {

    private static final String TAG = "l";
    private BoardInteractor signManager;
    private SignatureInteractorImpl eSignApi = new SignatureInteractorImpl();
    private Board esignObject;
    private SignDocument esignFile;

    @Override
    public void bindFlow(FeedEntry activity) {
        super.bindFlow(activity);
        // The event subscription is only made here when a binder is already bound. Otherwise
        // onBinderReady creates it.
        if (binderObject != null) {
            signManager = createSignManager();
            signManager.subscribeEvents(binderObject, null, this);
        }
    }

    /**
     * Package-private so a subclass in this package can supply a different BoardInteractor.
     */
    BoardInteractor createSignManager() {
        return new BinderFileFolderInteractorImpl();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onBinderReady(boolean connected) {
        super.onBinderReady(connected);
        // Covers the case where bindFlow ran before any binder was bound. Here the manager is
        // created once, on the first ready callback.
        if (signManager == null) {
            signManager = createSignManager();
            signManager.subscribeEvents(binderObject, null, this);
        }
        if (null != signManager) {
            signManager.fetchBinders(null);
        }

        if (view != null) {
            view.showSignatureFile(baseObject);
        }
    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void attachView(ESignView view) {
        super.attachView(view);
    }

    /**
     * Both helpers are nulled after release. Methods that null-check eSignApi then do nothing.
     */
    @Override
    public void release() {
        super.release();
        if (this.signManager != null) {
            this.signManager.clearCache();
            this.signManager = null;
        }
        if (eSignApi != null) {
            eSignApi.release();
            eSignApi = null;
        }
    }

    /**
     * Only the first file in the update is checked. The view refreshes only when it is the file
     * this presenter shows. A null or empty list is ignored.
     */
    @Override
    public void onEventsUpdated(List<SignDocument> signatureFiles) {
        if (signatureFiles == null || signatureFiles.isEmpty()) {
            return;
        }
        SignDocument newOne = signatureFiles.get(0);
            // start to refresh the UI.
        if (baseObject != null && baseObject.equals(newOne)) {
            Log.i(TAG, "onSignatureFilesUpdated: the signature file is updated. {}", this);
            if (view != null) {
                view.refreshSignature();
            }
        }
    }

    @Override
    public void onEventsAdded(List<SignDocument> signatureFiles) {
        // ignore.
    }

    /**
     * If the first deleted file is the one shown, the view is switched to its progress state. Any
     * other deletion is ignored.
     */
    @Override
    public void onEventsRemoved(List<SignDocument> signatureFiles) {
        if (signatureFiles == null || signatureFiles.isEmpty()) {
            return;
        }

        SignDocument deletedOne = signatureFiles.get(0);
        if (view != null && baseObject != null && baseObject.equals(deletedOne)) {
            Log.w(TAG, "onSignatureFilesDeleted: the signature file is deleted!");
            view.showProgress();
        }
    }

    /**
     * Loading is hidden only on success. A failure is just logged.
     */
    @Override
    public void setDueDate(long dueDate) {
        if (eSignApi != null) {
            eSignApi.updateSignatureFile(baseObject, dueDate, new ResultCallback<Void>() {

                @Override
                public void onSuccess(Void response) {
                    hideLoading();
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e(TAG, "setDueDate errorCode = {}, message = {}", errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * Loading is shown before the request, and both outcomes hide it.
     */
    void declineSign(String reason) {
        Log.i(TAG, "declineSign() called with: signatureFile = {}, reason = {}", baseObject, reason);
        showLoading();

        if (binderInteractor != null) {
            binderInteractor.declineSignatureFile(baseObject, reason, new ResultCallback<Void>() {

                @Override
                public void onSuccess(Void response) {
                    Log.i(TAG, "declineSignatureFile - onCompleted() called with: response = {}", response);
                    hideLoading();
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e(TAG, "declineSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
                    hideLoading();
                    if (view != null) {
                        // Only this exact code and message pair counts as a missing item. Every
                        // other failure shows the generic decline error.
                        if (errorCode == 400 && "item object not found".equals(errorMsg)) {
                            view.onItemNotFound();
                        } else {
                            view.showDeclineError();
                        }
                    }
                }
            });
        }
    }

    /**
     * A null file or a missing interactor makes this do nothing. Success has no UI effect, and
     * failure is only logged.
     */
    public void deleteSignatureFile( SignDocument signatureFile) {
        if (null != signatureFile && null != binderInteractor) {
            binderInteractor.deleteSignatureFile(signatureFile, new ResultCallback<Void>() {

                @Override
                public void onSuccess(Void response) {
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e(TAG, "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * Merges the created files with the file resource of each page, skipping pages without one.
     * Each reference is sent as its own request, with no combined result. With nothing to attach,
     * it logs and returns.
     */
    @Override
    protected void onFilesCreated(List<FileItem> files, List<BinderPage> pages) {
        Log.d(TAG, "createAttachments()");
        if (eSignApi != null) {
            List<FileItem> refs = new ArrayList<>();
            if (files != null && !files.isEmpty()) {
                refs.addAll(files);
            }
            if (pages != null && !pages.isEmpty()) {
                for (BinderPage page : pages) {
                    FileItem fileItem = page.getFileResource();
                    if (fileItem != null) {
                        refs.add(fileItem);
                    }
                }
            }
            if (refs.isEmpty()) {
                Log.e(TAG, "E-Sign createAttachments refs can not be null");
                return;
            }
            for (FileItem ref : refs) {
                eSignApi.createReplyReferences(baseObject, ref, new ResultCallback<Void>() {

                    @Override
                    public void onSuccess(Void response) {
                        Log.i(TAG, "E-Sign createReplyReference onCompleted called with: response = {}", response);
                    }

                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                        Log.e(TAG, "createReplyReference onError errorCode = {}, message = {}", errorCode, errorMsg);
                    }
                });
            }
        }
    }

    public void deleteESignAttachment(Folder attachment) {
        Log.i(TAG, "deleteESignAttachment: attachment={}", attachment);
        if (view != null) {
            view.showLoading();
        }
        if (eSignApi != null) {
            // The single attachment is sent as a one-element list.
            eSignApi.deleteReferences(baseObject, Arrays.asList(attachment), createCallback(Void.class, TAG));
        }
    }

    public void requestSign(String email, String phoneNum, MeetEditModel myself, String countryCode, String inviteeName, String subject, String message, ResultCallback<Void> callback) {
        eSignApi.setSigner2(email, phoneNum, myself, countryCode, inviteeName, subject, message, false, callback);
    }

    /**
     * Two-step lookup. First the board is read with the view token, then the e-sign object is
     * found by the base object's sequence. An empty or null token is ignored. esignObject stays set even
     * if the second step fails.
     */
    public void findESignObject(final String token) {
        if (StringUtils.isEmpty(token)) {
            return;
        }
        final ViewTokenInteractor viewTokenInteractor = new ViewTokenInteractor();
        viewTokenInteractor.setViewToken(token);
        viewTokenInteractor.readBinder(null, new ResultCallback<Board>() {

            @Override
            public void onSuccess(Board binderDetail) {
                esignObject = binderDetail;
                viewTokenInteractor.findESignObject(baseObject.getSequence(), new ResultCallback<SignDocument>() {

                    @Override
                    public void onError2(final int errorCode, final String errorMsg) {
                        Log.e(TAG, "findESignObject errorCode={}, message={}", errorCode, errorMsg);
                    }

                    @Override
                    public void onSuccess(SignDocument aboard) {
                        esignFile = aboard;
                        if (null != view) {
                            view.showESignFile(esignFile);
                        }
                    }
                });
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e(TAG, "findESignObject errorCode={}, message={}", errorCode, errorMsg);
            }
        });
    }

    /**
     * Null until findESignObject has read the board.
     */
    public Board getESignObject() {
        return esignObject;
    }

    /**
     * Null until both lookup steps in findESignObject succeed.
     */
    public SignDocument getESignFile() {
        return esignFile;
    }
}
