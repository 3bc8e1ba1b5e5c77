/*
 * Drives a signing screen for one SignDocument. initialize must run before attachView. It stores
 * the document, the creator's display name and the next pending signee, takes the flow service,
 * creates a BoardCreator whose flow-change listener keeps that state current, and registers on the
 * EventBus; attachView then joins the document's board through that BoardCreator. Document-list
 * events compare each entry with the stored document and then refresh the view or show the title
 * again. A signature request passes through requestImageSignature, startImageUpload and
 * uploadSignatureImage, and ends with an update of the captured signee's signature. cleanup undoes
 * the share-helper, BoardCreator and EventBus setup.
 */
package app.signature;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import events.EventHandler;
import app.sign.SignatureContext;
import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.BoardFlowApi;
import app.interactor.BoardFlowService;
import app.interactor.BoardInteractor;
import app.interactor.BoardCreator;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.BinderInteractor;
import app.interactor.PageInteractorImpl;
import app.interactor.ResultCallback;
import app.media2.DisplayNames;
import app.media2.SignFlow;
import app.media2.UrlUtils;
import app.model.Payload;
import app.model2.Board;
import app.model2.Entity;
import app.model2.SignDocument;
import app.model2.SignatureElement;
import app.model2.SignatureField;
import app.model2.Submission;
import app.page.BasePresenter;
import app.text.StringUtils;

import com.belrazo.util.Log;

import java.util.List;
import java.util.Objects;

public class SignaturePresenter extends BasePresenter<SignView, SignDocument> implements SignContract, BoardInteractor.SignDocumentListener {
    public static final String TAG = "b0";

    /**
     * Set once in initialize from getFlowService; it supplies the flow title, the stored signature
     * description and the asynchronous path lookup.
     */
    BoardFlowService signatureStore;
    private SignDocument document;
    /**
     * Created in initialize, then released and nulled in cleanup. attachView uses it without a
     * null check, so initialize must come first; deleteDocument checks it for null.
     */
    private BoardCreator documentActions;
    /**
     * Replaced on each shareWith call and cleared in cleanup.
     */
    private BinderFileFolderInteractorImpl shareHelper;
    private String documentTitle;
    /**
     * Next pending signee, as of initialize or the last flow change; uploadSignatureImage updates
     * this signee's signature, and onEventsUpdated compares against it.
     */
    private Submission user;

    /**
     * Clears the previous helper's cache before replacing it. It then subscribes the new helper to
     * the board's events, passing this presenter, and starts a binder fetch.
     */
    @Override
    public void shareWith(Board board) {
        if (shareHelper != null) {
            shareHelper.clearCache();
        }
        shareHelper = new BinderFileFolderInteractorImpl();
        shareHelper.subscribeEvents(board, null, this);
        shareHelper.fetchBinders(null);
    }

    @Override
    public void onEventsUpdated(List<SignDocument> list) {
        // Without a list or a view nothing happens; the stored document is matched with equals.
        if (list == null || view == null) return;
        boolean found = false;
        for (SignDocument signDocument : list) {
            if (signDocument.equals(document)) {
                found = true;
                break;
            }
        }

        if (!found) return;

        // The view refreshes only when the next pending signee differs from the user captured in
        // initialize or the last onOnlineChanged, meaning signing has moved on to someone else. A null
        // next signee means none is pending, so there is no refresh.
        Entity signee = document.getNextPendingSignee();
        if (signee != null && (user == null || !signee.getId().equals(user.getId()))) {
            view.refreshDocument();
        }
    }

    @Override
    public void onEventsAdded(List<SignDocument> list) {

    }

    /**
     * Each entry equal to the stored document shows the creator-derived title again, so a
     * duplicate entry shows it twice. document must already be set by initialize.
     */
    @Override
    public void onEventsRemoved(List<SignDocument> list) {
        if (list == null) return;
        for (SignDocument signDocument : list) {
            if (document.equals(signDocument) && view != null) {
                view.showTitle(documentTitle);
            }
        }
    }

    /**
     * Returns the profile's board id, or the current user's full name when the id is blank.
     * onOnlineChanged makes the same choice but tests the id with StringUtils.isEmpty.
     */
    @Override
    public String getDocumentTitle() {
        String boardId = MyProfileInteractorImpl.getInstance().getBoardId();
        return UrlUtils.isBlank(boardId) ? DisplayNames.userFullName(MyProfileInteractorImpl.getInstance().getCurrentUser()) : boardId;
    }

    /**
     * Attaches a page interactor to the document's first page, builds a file name and updates the
     * captured signee's signature. On success it prepares texts for that signee's signable fields,
     * hides progress and finishes the upload; on error it hides progress and shows an error.
     */
    public void uploadSignatureImage(String imagePath, String signature, int signatureType) {
        BinderInteractor pageInteractor = new PageInteractorImpl();
        pageInteractor.attachPage(document.getFirstPage(), null);

        // Default is the whole path plus ".png"; a null path throws inside the try, and the catch
        // logs it and keeps this default.
        String fileName = imagePath + ".png";
        try {
            // Keeps only what follows the last slash, so "a/b/sig" becomes "sig.png". A path with
            // no slash stays whole, because lastIndexOf returns -1 and substring then starts at 0.
            fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1) + ".png";

        } catch (Exception e) {
            Log.e(TAG, "getName error");
        }
        pageInteractor.updateSigneeSignature(user, imagePath, fileName, signature, signatureType, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                List<SignatureField> signableElements = SignFlow.getSignableElements(user);
                // A null list skips text preparation, but the upload still completes on the view.
                if (signableElements != null) {
                    SignFlow.prepareElementTexts(signableElements);
                }
                if (view != null) {
                    view.hideProgress();
                    view.finishUpload();
                }
            }

            @Override
            public void onError2(int code, String message) {
                if (view != null) {
                    view.hideProgress();
                    view.showError();
                }
            }
        });
    }

    /**
     * A name equal to the current board id (two nulls count as equal) sends no request and only
     * hides the rename progress. Otherwise reorderFlow gets the name, and either outcome hides the
     * progress without showing an error.
     */
    @Override
    public void renameDocument(String name) {
        if (Objects.equals(name, MyProfileInteractorImpl.getInstance().getBoardId())) {
            if (view != null) {
                view.hideRenameProgress();
            }
            return;
        }
        MyProfileInteractorImpl.getInstance().reorderFlow(name, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideRenameProgress();
                }
            }

            @Override
            public void onError2(int code, String message) {
                if (view != null) {
                    view.hideRenameProgress();
                }
            }
        });
    }

    @Override
    public String getSignatureName() {
        return signatureStore.getFlowTitle();
    }

    /**
     * Marks the signature as current in SignatureContext, then picks the image path. Image
     * signatures use the context's current signature path. Otherwise the stored flow description
     * is used, or, when it is empty, a path delivered later to the callback given to
     * removeActivityListener, whose error hides progress and shows an error.
     */
    private void startImageUpload(final String signature, final int signatureType, final boolean isImage) {
        SignatureContext.getInstance().setCurrentSignature(signature);

        if (!isImage) {
            String flowDescription = signatureStore.getFlowDescription();
            if (StringUtils.isEmpty(flowDescription)) {
                signatureStore.removeActivityListener(new Entity.Callback() {

                    @Override
                    public void onSuccess(String requestId, String path) {
                        uploadSignatureImage(path, signature, signatureType);
                    }
                    @Override
                    public void onProgress(String requestId, long bytes, long total) {
                    }
                    @Override
                    public void onError(String requestId, int code, String message) {
                        if (view != null) {
                            view.hideProgress();
                            view.showError();
                        }
                    }
                });
            } else {
                uploadSignatureImage(flowDescription, signature, signatureType);
            }
        } else {
            uploadSignatureImage(SignatureContext.getInstance().getCurrentSignaturePath(), signature, signatureType);
        }
    }

    /**
     * Shows progress, then uploads image signatures at once. Other signatures must first pass
     * deleteFlow with the signature; its failure hides progress and shows an error, and only the
     * upload or a failure callback ever hides the progress.
     */
    @Override
    public void requestImageSignature(final String signature, final int signatureType, final boolean isImage) {
        if (view != null) {
            view.showProgress();
        }
        if (isImage) {
            startImageUpload(signature, signatureType, isImage);
            return;
        }

        signatureStore.deleteFlow(signature, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                startImageUpload(signature, signatureType, isImage);
            }

            @Override
            public void onError2(int code, String message) {
                if (view != null) {
                    view.hideProgress();
                    view.showError();
                }
            }
        });
    }

    /**
     * A non-blank stored description goes straight to the view. Otherwise the path comes from the
     * callback, whose progress and error calls do nothing, so on failure the view receives no
     * path.
     */
    @Override
    public void getSignaturePath() {
        String flowDescription = signatureStore.getFlowDescription();
        if (!UrlUtils.isBlank(flowDescription)) {
            if (view != null) {
                view.showSignaturePath(flowDescription);
                return;
            }
            return;
        }
        signatureStore.removeActivityListener(new Entity.Callback() {

            @Override
            public void onSuccess(String requestId, String path) {
                if (view != null) {
                    view.showSignaturePath(path);
                }
            }
            @Override
            public void onProgress(String requestId, long bytes, long total) {

            }
            @Override
            public void onError(String requestId, int code, String message) {

            }
        });
    }

    /**
     * EventBus delivers posted Payload events here between initialize and cleanup; only code 233
     * with an attached view shows success.
     */
    @Subscribe
    @SuppressWarnings("unused")
    public void onSubscribeEvent(Payload event) {
        if (event.getCode() == 233 && this.view != null) {
            view.showSuccess();
        }
    }

    /**
     * Nulling both helpers makes a later deleteDocument do nothing and lets a later shareWith skip
     * the cache clear. The view itself is dropped only by detachView.
     */
    @Override
    public void cleanup() {
        if (shareHelper != null) {
            shareHelper.clearCache();
            shareHelper = null;
        }
        if (documentActions != null) {
            documentActions.release();
            documentActions = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void deleteDocument() {
        // With no documentActions (before initialize or after cleanup) nothing happens: no progress
        // and no error.
        if (documentActions != null) {
            if (view != null) {
                view.showProgress();
            }
            documentActions.deleteSignatureFile(document, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.hideProgress();
                        view.showSuccess();
                    }
                }

                @Override
                public void onError2(int code, String msg) {
                    if (view != null) {
                        view.hideProgress();
                        view.showError();
                    }
                }
            });
        }
    }

    /**
     * Callbacks that arrive afterwards find no view and skip their updates; listeners and the
     * EventBus registration stay until cleanup.
     */
    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void initialize(SignDocument signDocument) {
        document = signDocument;
        // onEventsRemoved shows this title again; it is recomputed on each flow change.
        documentTitle = DisplayNames.contactDisplayName(document.getCreator());
        user = document.getNextPendingSignee();
        signatureStore = getFlowService();
        // The flow-change listener below is added before attachView joins the board, so changes
        // from the join reach it.
        documentActions = new BoardCreator();
        documentActions.addFlowChangeListener(new BoardFlowApi.FlowChangeAdapter() {
            @Override
            public void onOnlineChanged(boolean isActive) {
                // Each flow change recomputes the title and pending signee, so onEventsUpdated
                // compares against the current signee.
                documentTitle = DisplayNames.contactDisplayName(document.getCreator());
                user = document.getNextPendingSignee();
                String boardId = MyProfileInteractorImpl.getInstance().getBoardId();

                // Board id, or the user's full name when the id is empty, sent to the view as the
                // document title.
                String name = StringUtils.isEmpty(boardId) ?
                        DisplayNames.userFullName(MyProfileInteractorImpl.getInstance().getCurrentUser()) :
                        boardId;
                if (view != null) {
                    view.showDocumentTitle(name);
                }
            }
        });
        // Pairs with unregister in cleanup; calling initialize again without cleanup makes
        // EventBus throw, because this subscriber is already registered.
        EventBus.getDefault().register(this);
    }

    @Override
    public void attachView(SignView signView) {
        this.view = signView;
        // The result comes back through the listener set in initialize.
        documentActions.joinBoardById(document.getId(), null);
    }

    /**
     * Package-private; returns the profile interactor singleton as the flow service, and
     * initialize reads it once.
     */
    BoardFlowService getFlowService() {
        return MyProfileInteractorImpl.getInstance();
    }
}
