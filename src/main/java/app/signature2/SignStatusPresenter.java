/*
 * Contract for the signee-status presenter: it holds the board whose last workflow decides row
 * status and sends a signature request, reporting the outcome through the given callback.
 */
package app.signature2;

import app.page.Presenter;

import com.belrazo.binder.ui.vo.BinderFileVO;

import app.interactor.ResultCallback;

import app.model2.Board;
import app.model2.Submission;

public interface SignStatusPresenter extends Presenter<SignatureView, BinderFileVO> {

    void setBinder(Board binder);

    void requestSignature(String binderId, String stepItemId,
                          Submission selectedItem, String requestedById,
                          String requestedToId,
                          String adminId1, String adminId2, ResultCallback<Void> resultCallback);

    Board getBinder();
}
