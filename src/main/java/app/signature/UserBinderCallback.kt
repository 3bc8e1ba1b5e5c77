/*
 * Receives the user binder for a freshly synced local board, posts it on the EventBus, and
 * restarts the signature request with the synced id as the destination.
 */
package app.signature

import app.interactor.ResultCallback
import app.model.ActionRequest
import app.model2.Submission
import app.model2.UserBinder
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus

class UserBinderCallback(
    private val dstBinderId: String,
    private val presenter: SelectSignersPresenter,
    private val originalBinderId: String,
    private val binderId: String,
    private val signatureFileId: String,
    private val signers: List<Submission>,
    private val title: String,
    private val createBinder: Boolean
) :
    ResultCallback<UserBinder> {
    override fun onSuccess(userBinder: UserBinder?) {
        Log.i("c", "queryBinder: success==$userBinder")
        // The posted request pairs the pre-sync dstBinderId with the fetched binder; binderId, not
        // dstBinderId, goes into the retry below.
        val usrBinderReq = ActionRequest(null, dstBinderId, userBinder)
        EventBus.getDefault().post(usrBinderReq)

        // As built by SelectSignersPresenter, createBinder is false here, so the retry takes the
        // copy path.
        presenter.sendSignatureRequest(originalBinderId, binderId, signatureFileId, signers, title, createBinder)
    }

    override fun onError2(errorCode: Int, message: String?) {
        Log.e(
            "SelectSignersForContentPresent", "queryBinder: errorCode={}, message={}",
            errorCode,
            message
        )
        presenter.view?.hideProgress()
        presenter.view?.onNetworkError(errorCode == 3000)
    }
}
