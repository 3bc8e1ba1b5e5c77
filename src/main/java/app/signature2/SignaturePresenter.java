/*
 * Presents one file being signed. It keeps the board and a file taken from the view object, joins
 * the board when the view attaches, and refreshes or closes the view when sign document events
 * name that file. Callers set the board with setBinder and call initialize before attachView;
 * without a board id, attaching only refreshes the view. requestSignature forwards straight to
 * SignatureInteractorImpl, and cleanup releases the board join and the event helper.
 */
package app.signature2;

import app.page.BasePresenter;
import app.page.BaseView;

import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.BoardCreator;
import app.interactor.BoardFlowApi;
import app.interactor.BoardInteractor;
import app.interactor.ResultCallback;
import app.interactor.SignatureInteractorImpl;

import app.model2.Board;
import app.model2.SignDocument;
import app.model2.Submission;

import com.belrazo.binder.ui.vo.BinderFileVO;

import java.util.List;

import app.text.StringUtils;

public class SignaturePresenter extends BasePresenter<SignatureView, BinderFileVO> implements SignStatusPresenter, BoardInteractor.SignDocumentListener {
    /**
     * Sends signer requests; it is separate from the board join.
     */
    private SignatureInteractorImpl apiClient = new SignatureInteractorImpl();
    private BoardCreator fileUploader;
    /**
     * Created once the board join answers, and subscribed with this presenter as listener for sign
     * document events.
     */
    private BoardInteractor signingHelper;
    /**
     * The board set through setBinder; its id decides whether attachView joins anything.
     */
    private Board signature;
    /**
     * The file matched against incoming event lists.
     */
    private SignDocument signatureFile;

    public SignaturePresenter() {
    }

    @Override
    public void initialize(BinderFileVO binderFileVO) {
        this.signatureFile = binderFileVO.toSignatureFile();
        this.fileUploader = new BoardCreator();
    }

    @Override
    public void attachView(SignatureView signatureView) {
        super.attachView(signatureView);
        // A null board or an empty id leads to a refresh only, with no join or subscription.
        if (this.signature == null || StringUtils.isEmpty(this.signature.getId())) {
            BaseView v = this.view;
            if (v != null) {
                ((SignatureView) v).refresh();
                return;
            }
            return;
        }
        // fileUploader comes from initialize, so initialize must run before attachView whenever a board
        // with an id is set.
        this.fileUploader.setCallback(new BoardFlowApi.FlowChangeAdapter() {
            @Override
            public void onOnlineChanged(boolean isGroupRemovedORUserOut) {
                // A new helper subscribes to the board's events with this presenter as listener,
                // fetches, and then the view refreshes.
                SignaturePresenter.this.signingHelper = new BinderFileFolderInteractorImpl();
                SignaturePresenter.this.signingHelper.subscribeEvents(SignaturePresenter.this.signature, null, SignaturePresenter.this);
                SignaturePresenter.this.signingHelper.fetchBinders(null);
                if (SignaturePresenter.this.view != null) {
                    ((SignatureView) SignaturePresenter.this.view).refresh();
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                // An error takes the same steps as onOnlineChanged, so events are subscribed even
                // when the join reports a failure.
                SignaturePresenter.this.signingHelper = new BinderFileFolderInteractorImpl();
                SignaturePresenter.this.signingHelper.subscribeEvents(SignaturePresenter.this.signature, null, SignaturePresenter.this);
                SignaturePresenter.this.signingHelper.fetchBinders(null);
                if (SignaturePresenter.this.view != null) {
                    ((SignatureView) SignaturePresenter.this.view).refresh();
                }
            }
        });
        // The adapter is set before joining, so it is in place when the join reports back.
        this.fileUploader.joinBoardById(this.signature.getId(), null);
    }

    @Override
    public void onEventsUpdated(List<SignDocument> signatureFiles) {
        // Matching uses List.contains, so SignDocument.equals decides whether an event concerns
        // this file.
        if (signatureFiles.contains(this.signatureFile)) {
            BaseView v = this.view;
            if (v != null) {
                ((SignatureView) v).refresh();
            }
        }
    }

    @Override
    public void onEventsAdded(List<SignDocument> signatureFiles) {
    }

    @Override
    public void onEventsRemoved(List<SignDocument> signatureFiles) {
        // Removal events that include this file close the page rather than refresh it.
        if (signatureFiles.contains(this.signatureFile)) {
            BaseView v = this.view;
            if (v != null) {
                ((SignatureView) v).close();
            }
        }
    }

    @Override
    public void setBinder(Board board) {
        // Must run before attachView, which reads this board to decide whether to join.
        this.signature = board;
    }

    @Override
    public void requestSignature(String boardId, String userName, Submission submission, String userId, String name, String folderName, String firmName, ResultCallback<Void> callback) {
        // Forwards all arguments, with false added as the eighth value.
        this.apiClient.setSigner(boardId, userName, submission, userId, name, folderName, firmName, false, callback);
    }

    @Override
    public void cleanup() {
        // signingHelper exists only after a load has completed, and fileUploader only after
        // initialize, so both are checked.
        if (this.signingHelper != null) {
            this.signingHelper.clearCache();
        }
        if (this.fileUploader != null) {
            this.fileUploader.release();
        }
        // The base cleanup runs last, after both helpers are released.
        super.cleanup();
    }

    @Override
    public Board getBinder() {
        return this.signature;
    }
}
